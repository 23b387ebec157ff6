/*
 * One day's intraday step response parsed by Moshi: date, StepsIntradayData entries, source, total
 * value and timezone offset, all nullable.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StepsIntradayResponseData(
    @Json(name = "date") val date: String?,
    @Json(name = "intraday_data") val intradayData: List<StepsIntradayData>?,
    @Json(name = "source") val source: String?,
    @Json(name = "value") val value: Int?,
    @Json(name = "timezone_offset") val timezoneOffset: Int?
) : SpikeResponseData {
    /**
     * Constant tag for SpikeResponseData; declared in the body, so data-class equals, copy and
     * toString ignore it.
     */
    override val dataType = "STEPS_INTRADAY"
}
