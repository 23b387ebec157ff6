/*
 * One calories interval with start and end strings, a Double amount and optional HCRecordMetadata;
 * absent keys give empty strings or null.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TotalCaloriesRecord(
    @Json(name = "startTime")
    val startTime: String = "",
    @Json(name = "endTime")
    val endTime: String = "",
    @Json(name = "value")
    val value: Double? = null,
    @Json(name = "metadata")
    val metadata: HCRecordMetadata? = null,
)
