/*
 * Moshi-parsed intraday step entry: a count, its source, start and end time strings, and a
 * metadata map, each null when absent.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StepsIntradayData(
    @Json(name = "value") val value: Int?,
    @Json(name = "source") val source: String?,
    @Json(name = "time_start") val timeStart: String?,
    @Json(name = "time_end") val timeEnd: String?,
    @Json(name = "metadata") val metadata: Map<String, String?>?,
)
