package com.calbevan.aikeyboard.data.model

/**
 * AI 回复数据
 */
data class ChatResponse(
    val reply: String,
    val usage: Int? = null,
    val source: String? = null
)
