/*
 * Moshi-mapped glucose aggregate of average, count and sum; each field stays null when absent from
 * the JSON.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class GlucoseSummary(
    @Json(name = "avg") val avg: Double? = null,
    @Json(name = "count") val count: Int? = null,
    @Json(name = "sum") val sum: Double? = null
)
