/*
 * A lap holding only its start time, read from the time_start key.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class Lap(
    /* 时间开始 */
    @Json(name = "time_start")
    val timeStart: String?,

)
