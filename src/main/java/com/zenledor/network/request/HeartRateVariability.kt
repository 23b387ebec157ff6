/*
 * Pairs a variability summary with its timed values; the values list defaults to one default-built
 * entry, not an empty list.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartRateVariability(
    @Json(name = "summary") val summary: HeartRateVariabilitySummary = HeartRateVariabilitySummary(),
    @Json(name = "values") val values: List<HeartRateVariabilityValue> = listOf(HeartRateVariabilityValue())
)
