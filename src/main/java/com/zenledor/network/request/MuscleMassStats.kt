/*
 * Average and count of muscle mass samples, both nullable and null by default.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

data class MuscleMassStats(
    @Json(name = "avg") val avg: Double? = null,
    @Json(name = "count") val count: Int? = null
)
