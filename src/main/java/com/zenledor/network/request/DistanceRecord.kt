/*
 * Distance covered over one startTime–endTime interval; the times stay unparsed strings and the
 * value is null when absent.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DistanceRecord(
    @Json(name = "startTime")
    val startTime: String = "",
    @Json(name = "endTime")
    val endTime: String = "",
    @Json(name = "value")
    val value: Double? = null,
)
