/*
 * Aggregate breathing figures; each field is nullable and defaults to null, so missing keys decode
 * without error.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BreathingSummary(
    @Json(name = "avg") val avg: Double? = null,
    @Json(name = "count") val count: Int? = null,
    @Json(name = "sum") val sum: Double? = null
)
