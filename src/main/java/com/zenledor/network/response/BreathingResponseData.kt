/*
 * Holds one parsed breathing response: a daily average, date, source and a list of intraday
 * time/value points, all nullable and mapped by name.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Spike API breathing data object response
 */
@JsonClass(generateAdapter = true)
internal data class BreathingResponseData(
    @Json(name = "avg_value")
    val avgValue : Int?,

    @Json(name = "date")
    val date : String?,

    @Json(name = "source")
    val source : String?,

    @Json(name = "intraday_data")
    val intradayData : List<BreathingIntradayData>?
) : SpikeResponseData {
    /**
     * Constant tag "BREATHING", the same on every instance and not a constructor parameter.
     */
    override val dataType : String = "BREATHING"
}
