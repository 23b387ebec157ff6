/*
 * Moshi-mapped heart-rate payload with a summary and values, whose default is one blank
 * HeartRateValue rather than an empty list.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartRate(
    @Json(name = "summary") val summary: HeartRateSummary = HeartRateSummary(),
    @Json(name = "values") val values: List<HeartRateValue> = listOf(HeartRateValue()),
)
