/*
 * Moshi turns one day of distance JSON into a SpikeResponseData: a summary value, its date and
 * source, and its intraday list.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only intraday_data is non-nullable, so the generated adapter rejects JSON where that key is
 * missing or null.
 */
@JsonClass(generateAdapter = true)
data class DistanceResponseData(
    @Json(name = "date")
    val date: String?,

    @Json(name = "intraday_data")
    val intradayData: List<IntradayDistanceData>,

    @Json(name = "source")
    val source: String?,

    @Json(name = "value")
    val value: Int?
) : SpikeResponseData {

    override val dataType: String = "DISTANCE" // Required by interface
}
