/*
 * Nullable average, count and sum for step values; a missing JSON key leaves the field null.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StepsSummary(
    @Json(name = "avg")
    val avg: Long? = null,
    @Json(name = "count")
    val count: Int? = null,
    @Json(name = "sum")
    val sum: Long? = null,
)
