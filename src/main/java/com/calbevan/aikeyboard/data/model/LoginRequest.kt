package com.calbevan.aikeyboard.data.model

/**
 * 登录请求数据
 */
data class LoginRequest(
    val username: String,
    val password: String
)
