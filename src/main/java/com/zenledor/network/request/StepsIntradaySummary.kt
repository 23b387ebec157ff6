/*
 * Holds the average, count and sum of intraday steps, each null until set.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class StepsIntradaySummary(
    @Json(name = "avg")
    val avg: Long? = null,
    @Json(name = "count")
    val count: Int? = null,
    @Json(name = "sum")
    val sum: Long? = null,
)
