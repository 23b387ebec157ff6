/*
 * Daily step response parsed by Moshi; its intraday entries use IntradayStepsData, unlike the
 * StepsIntradayData list in the intraday response.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StepsResponseData(
    @Json(name = "date") val date: String?,
    @Json(name = "intraday_data") val intradayData: List<IntradayStepsData>?,
    @Json(name = "source") val source: String?,
    @Json(name = "value") val value: Int?
) : SpikeResponseData {
    /**
     * Fixed tag, outside data-class equals and copy.
     */
    override val dataType = "STEPS"
}
