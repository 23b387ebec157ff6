/*
 * Holds one decoded oxygen saturation record: a date, average, maximum and minimum readings,
 * intraday detail and a source; every field is nullable, so an absent key decodes as null.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OxygenSaturationResponseData(
    @Json(name = "date") val date: String?,
    @Json(name = "avg") val avg: Double?,
    @Json(name = "max") val max: Double?,
    @Json(name = "min") val min: Double?,
    @Json(name = "intraday_data") val intradayData: List<OxygenSaturationIntradayData>?,
    @Json(name = "source") val source: String?,
) : SpikeResponseData {
    /**
     * This is a fixed tag declared outside the constructor, so data-class equality and copy ignore
     * it.
     */
    override val dataType = "OXYGEN_SATURATION"
}
