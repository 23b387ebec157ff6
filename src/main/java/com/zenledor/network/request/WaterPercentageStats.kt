/*
 * Moshi maps the JSON "avg" and "count" keys here; both are nullable with null defaults.
 */
package com.zenledor.network.request

data class WaterPercentageStats(
    @com.squareup.moshi.Json(name = "avg")
    val avg: Double? = null,
    @com.squareup.moshi.Json(name = "count")
    val count: Int? = null
)
