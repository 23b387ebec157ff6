/*
 * Moshi-mapped single glucose reading over a start and end time; value is null when the JSON omits
 * it.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class GlucoseRecord(
    @Json(name = "startTime") val startTime: String = "",
    @Json(name = "endTime") val endTime: String = "",
    @Json(name = "value") val value: Double? = null
)
