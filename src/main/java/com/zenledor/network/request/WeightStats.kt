/*
 * Summarises weight readings as a nullable average and count, read from "avg" and "count".
 */
package com.zenledor.network.request

data class WeightStats(
    @com.squareup.moshi.Json(name = "avg")
    val avg: Double? = null,
    @com.squareup.moshi.Json(name = "count")
    val count: Int? = null
)
