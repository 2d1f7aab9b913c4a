package com.calbevan.aikeyboard.data.model

/**
 * AI 回复数据
 */
data class AIReplyData(
    val persona: String? = null,
    val scene: String? = null,
    val suggestions: List<ReplySuggestion> = emptyList()
)
