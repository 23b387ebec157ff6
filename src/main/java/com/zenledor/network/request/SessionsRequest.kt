/*
 * Request body carrying the OS name, OS version and SDK version.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * No defaults, so every field must be supplied; dorsaRioVersion serializes under a differently
 * named JSON key.
 */
@JsonClass(generateAdapter = true)
data class SessionsRequest(
  @Json(name = "os") val os: String,
  @Json(name = "os_version") val osVersion: String,
  @Json(name = "spike_sdk_version") val dorsaRioVersion: String,
)
