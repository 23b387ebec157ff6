/*
 * Generic Moshi-parsed sample pairing a timestamp string with a decimal value, either possibly
 * null.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TimeSeriesData(
    @Json(name = "timestamp") val timestamp: String?,
    @Json(name = "value") val value: Double?,
)
