/*
 * Moshi model for oxygen saturation statistics: minimum, average, maximum and sample count.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field is nullable and defaults to null, so missing JSON keys leave it null.
 */
@JsonClass(generateAdapter = true)
data class OxygenSaturationSummary(
  @Json(name = "min") val min: Double? = null,
  @Json(name = "avg") val avg: Double? = null,
  @Json(name = "max") val max: Double? = null,
  @Json(name = "count") val count: Int? = null,
)
