/*
 * Lap bounds as nullable integer start and end times, with a generated Moshi adapter.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Lap(
    @Json(name = "startTime") val startTime: Int? = null,
    @Json(name = "endTime") val endTime: Int? = null
)
