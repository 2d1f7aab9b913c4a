/*
 * Request wrapper whose appId field maps to the JSON key app_id through Gson.
 */
package com.calbevan.aikeyboard.data.model

import com.google.gson.annotations.SerializedName

data class RequestEnvelope(
    @SerializedName("app_id")
    val appId: String,
    val time: Long,
    val data: String,
    val ret: String,
    val sign: String
)
