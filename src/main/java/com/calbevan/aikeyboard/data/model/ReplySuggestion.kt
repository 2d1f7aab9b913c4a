/*
 * Holds reply text plus an optional type, null when not given.
 */
package com.calbevan.aikeyboard.data.model

data class ReplySuggestion(
    val content: String,
    val type: String? = null
)
