package com.calbevan.aikeyboard

/**
 * 构建配置类
 */
class BuildConfig {
    /**
     * DEBUG is fixed to false, so HTTP logging in CalbevanApplication stays at NONE.
     */
    companion object {
        // 是否为调试构建，固定为 false
        val DEBUG: Boolean = false
    }
}
