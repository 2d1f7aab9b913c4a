package com.calbevan.aikeyboard.data.model

import com.google.gson.annotations.SerializedName

/**
 * 对话请求数据
 */
data class ChatRequest(
    val content: String,
    @SerializedName("session_key")
    val sessionKey: String,
    @SerializedName("prompt_code")
    val promptCode: String? = null
)
