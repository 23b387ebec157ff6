/*
 * One step interval with start and end strings, a nullable count and a source name, read by a
 * generated Moshi adapter.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StepsRecord(
    @Json(name = "startTime")
    val startTime: String = "",
    @Json(name = "endTime")
    val endTime: String = "",
    @Json(name = "value")
    val value: Long? = null,
    @Json(name = "source")
    val source: String = "",
)
