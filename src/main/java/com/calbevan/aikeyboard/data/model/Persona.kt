package com.calbevan.aikeyboard.data.model

import com.google.gson.annotations.SerializedName

/**
 * 话术数据
 */
data class Persona(
    val code: String,
    val name: String,
    @SerializedName("is_default")
    val isDefault: Boolean = false
)
