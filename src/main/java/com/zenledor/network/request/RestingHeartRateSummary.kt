/*
 * Resting heart rate average and sample count, both nullable.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The average is typed Long, unlike the Double statistics in the oxygen saturation summary.
 */
@JsonClass(generateAdapter = true)
data class RestingHeartRateSummary(
  @Json(name = "avg") val avg: Long? = null,
  @Json(name = "count") val count: Int? = null,
)
