/*
 * Supplies the API settings, read afresh from string resources on each getConfig call. It also
 * keeps the login token, its expiry in epoch milliseconds and the default persona code in the
 * calbevan_config preferences. ApiRepository reads both the config and the token on every request.
 */
package com.calbevan.aikeyboard.data.repository

import android.content.Context
import com.calbevan.aikeyboard.R

/**
 * 配置仓库
 * API 配置来自随应用发布的 res/values/api_config.xml；Token、过期时间和默认角色存于 SharedPreferences
 */
class ConfigRepository(private val context: Context) {

    private val prefs = context.getSharedPreferences("calbevan_config", Context.MODE_PRIVATE)

    fun getConfig(): ApiConfig = ApiConfig(
        baseUrl = context.getString(R.string.api_base_url),
        appId = context.getString(R.string.api_app_id),
        appSecret = context.getString(R.string.api_app_secret),
        aesKey = context.getString(R.string.api_aes_key),
        aesIv = context.getString(R.string.api_aes_iv),
        username = context.getString(R.string.api_username),
        password = context.getString(R.string.api_password)
    )

    // 七项配置都不为空才算已配置
    fun isConfigured(): Boolean = with(getConfig()) {
        // Whitespace-only values count as missing, so each of the seven must have visible text.
        listOf(baseUrl, appId, appSecret, aesKey, aesIv, username, password).none { it.isBlank() }
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    // 没有 Token 或已到过期时间都算过期
    fun isTokenExpired(): Boolean =
        getToken().isNullOrEmpty() || System.currentTimeMillis() >= prefs.getLong(KEY_EXPIRES_AT, 0)

    /**
     * expiresIn is in seconds: 3600 stores now plus 3,600,000 ms. A value of 0 stores now, which
     * isTokenExpired already treats as expired because it compares with >=. apply writes to disk
     * in the background, but getToken sees the new values at once.
     */
    fun saveToken(token: String, expiresIn: Long) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + expiresIn * 1000)
            .apply()
    }

    fun setDefaultPersona(code: String) {
        prefs.edit().putString(KEY_DEFAULT_PERSONA, code).apply()
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_EXPIRES_AT = "token_expires_at"
        private const val KEY_DEFAULT_PERSONA = "default_persona"
    }
}
