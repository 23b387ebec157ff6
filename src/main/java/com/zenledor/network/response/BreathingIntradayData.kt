package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Spike API breathing intraday data object response
 */
@JsonClass(generateAdapter = true)
internal data class BreathingIntradayData(
    @Json(name = "time")
    val time : String?,

    @Json(name = "value")
    val value : Int?
)
