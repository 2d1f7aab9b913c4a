package com.calbevan.aikeyboard.data.api

import com.calbevan.aikeyboard.data.model.LoginRequest
import com.calbevan.aikeyboard.data.model.LoginResponse
import com.calbevan.aikeyboard.data.model.RequestEnvelope
import com.calbevan.aikeyboard.data.model.ResponseEnvelope
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * 司话 API 接口定义
 */
interface CalbevanApiService {

    /**
     * 登录获取 Token
     * POST {API_URL}/token
     */
    @POST("token")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * AI 对话回复
     * POST {API_URL}/chat
     */
    @POST("chat")
    suspend fun chat(
        @Header("Authorization") token: String,
        @Body envelope: RequestEnvelope
    ): Response<ResponseEnvelope>

    /**
     * 同步预设话术
     * POST {API_URL}/prompts
     */
    @POST("prompts")
    suspend fun getPrompts(
        @Header("Authorization") token: String,
        @Body envelope: RequestEnvelope
    ): Response<ResponseEnvelope>
}
