/*
 * One breathing interval; the times default to empty strings and the value stays null when the
 * payload omits it.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BreathingRecord(
    @Json(name = "startTime") val startTime: String = "",
    @Json(name = "endTime") val endTime: String = "",
    @Json(name = "value") val value: Double? = null
)
