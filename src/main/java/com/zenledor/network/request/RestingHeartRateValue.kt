/*
 * One resting heart rate reading between start and end timestamps, which are kept as strings.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A missing value stays null, while the timestamps default to empty strings.
 */
@JsonClass(generateAdapter = true)
data class RestingHeartRateValue(
  @Json(name = "startTime") val startTime: String = "",
  @Json(name = "endTime") val endTime: String = "",
  @Json(name = "value") val value: Long? = null,
)
