/*
 * Aggregate distance statistics mapped by Moshi; each field is null when the JSON omits it.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DistanceSummary(
    @Json(name = "avg")
    val avg: Double? = null,
    @Json(name = "count")
    val count: Int? = null,
    @Json(name = "sum")
    val sum: Double? = null,
)
