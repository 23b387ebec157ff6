/*
 * Pairs a resting heart rate summary with its per-interval readings for Moshi.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The default for values holds one blank entry, not an empty list.
 */
@JsonClass(generateAdapter = true)
data class RestingHeartRate(
  @Json(name = "summary") val summary: RestingHeartRateSummary = RestingHeartRateSummary(),
  @Json(name = "values") val values: List<RestingHeartRateValue> = listOf(RestingHeartRateValue()),
)
