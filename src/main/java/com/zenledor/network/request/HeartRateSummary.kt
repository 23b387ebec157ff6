/*
 * Moshi maps the min, avg, max and count for heart rate; each is nullable, so absent keys stay
 * null.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartRateSummary(
    @Json(name = "min") val min: Long? = null,
    @Json(name = "avg") val avg: Long? = null,
    @Json(name = "max") val max: Long? = null,
    @Json(name = "count") val count: Int? = null
)
