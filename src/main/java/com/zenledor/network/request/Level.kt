/*
 * A time span tagged with a level and its source, all kept as strings that default to empty.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

data class Level(
    @Json(name = "startTime") val startTime: String = "",
    @Json(name = "endTime") val endTime: String = "",
    @Json(name = "level") val level: String = "",
    @Json(name = "source") val source: String = ""
)
