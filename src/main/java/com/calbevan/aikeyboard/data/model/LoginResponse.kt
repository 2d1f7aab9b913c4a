package com.calbevan.aikeyboard.data.model

import com.google.gson.annotations.SerializedName

/**
 * Token 响应数据
 */
data class LoginResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("token_type")
    val tokenType: String,
    @SerializedName("expires_in")
    val expiresIn: Long
)
