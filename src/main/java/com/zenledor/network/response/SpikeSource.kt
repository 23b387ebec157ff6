package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * This class represents a data source in the response of the Spike Provide endpoint,
 * with whether collecting from it succeeded and a message.
 */

@JsonClass(generateAdapter = true)
data class SpikeSource(
    @Json(name = "name") val name: String,
    @Json(name = "is_success") val isSuccess: Boolean,
    @Json(name = "message") val message: String,
)
