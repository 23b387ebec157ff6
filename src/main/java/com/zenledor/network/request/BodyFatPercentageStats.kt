/*
 * Summary of body fat readings: a nullable average and count, both null by default.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

internal data class BodyFatPercentageStats(
    @Json(name = "avg") val avg: Double? = null,
    @Json(name = "count") val count: Int? = null
)
