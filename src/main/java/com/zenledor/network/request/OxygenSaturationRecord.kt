/*
 * Moshi model for one oxygen saturation reading over a time span; value stays null when absent.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Timestamps default to empty strings, not null.
 */
@JsonClass(generateAdapter = true)
data class OxygenSaturationRecord(
  @Json(name = "startTime") val startTime: String = "",
  @Json(name = "endTime") val endTime: String = "",
  @Json(name = "value") val value: Double? = null,
)
