package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * This class represents a source within the webhook job response,
 * with whether collecting from it succeeded and a message.
 */

@JsonClass(generateAdapter = true)
data class SpikeSourceWebhook(
    @Json(name = "name") val name: String,
    @Json(name = "isSuccess") val isSuccess: Boolean,
    @Json(name = "message") val message: String,
)
