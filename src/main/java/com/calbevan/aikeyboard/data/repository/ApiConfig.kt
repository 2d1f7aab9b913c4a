/*
 * Bundles the base URL, app id and secret, AES key and IV, and login credentials.
 */
package com.calbevan.aikeyboard.data.repository

data class ApiConfig(
    val baseUrl: String,
    val appId: String,
    val appSecret: String,
    val aesKey: String,
    val aesIv: String,
    val username: String,
    val password: String
)
