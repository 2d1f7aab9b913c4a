/*
 * Holds a status code, message and a Payload that may be null.
 */
package com.calbevan.aikeyboard.data.model

import com.google.gson.annotations.SerializedName

data class ResponseEnvelope(
    val code: Int,
    val msg: String,
    val payload: Payload?
) {
    /**
     * Gson reads appId from the JSON key app_id.
     */
    data class Payload(
        @SerializedName("app_id")
        val appId: String,
        val time: Long,
        val data: String,
        val sign: String
    )
}
