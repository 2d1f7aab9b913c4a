package com.calbevan.aikeyboard.data.model

/**
 * 话术同步请求
 */
class PromptsRequest
