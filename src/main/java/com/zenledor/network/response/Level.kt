/*
 * One level entry: its date_time string, level label and duration in seconds, all nullable.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class Level(
    @Json(name = "date_time")
    val dateTime: String?,

    /* 等级 */
    @Json(name = "level")
    val level: String?,

    /* 秒数 */
    @Json(name = "seconds")
    val seconds: Int?,

)
