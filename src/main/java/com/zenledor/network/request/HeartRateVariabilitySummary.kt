/*
 * Holds variability figures keyed day_avg and sleep plus a count; any key missing from the JSON
 * leaves that field null.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartRateVariabilitySummary(
    @Json(name = "day_avg") val dayAvg: Double? = null,
    @Json(name = "sleep") val sleep: Double? = null,
    @Json(name = "count") val count: Int? = null
)
