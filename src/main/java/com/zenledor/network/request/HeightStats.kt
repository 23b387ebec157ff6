/*
 * Average and count of height samples, both nullable and null by default.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

data class HeightStats(
    @Json(name = "avg") val avg: Double? = null,
    @Json(name = "count") val count: Int? = null
)
