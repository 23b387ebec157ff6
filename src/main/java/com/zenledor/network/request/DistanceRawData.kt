/*
 * Moshi-generated model of one day's distance data, holding a summary and timed records, and
 * always tagged as DISTANCE.
 */
package com.zenledor.network.request

import com.zenledor.SpikeRawDataType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * When the JSON has no values, the list defaults to one blank record rather than an empty list.
 */
@JsonClass(generateAdapter = true)
internal data class DistanceRawData(
    @Json(name = "date")
    val date: String = "",
    @Json(name = "timezone_offset")
    val timeZoneOffset: String = "",
    @Json(name = "summary")
    val summary: DistanceSummary = DistanceSummary(),
    @Json(name = "values")
    val values: List<DistanceRecord> = listOf(DistanceRecord()),
) : RawHealthData {
    /**
     * Set in the class body, so every instance reports DISTANCE whatever the payload holds.
     */
    override val type: SpikeRawDataType = SpikeRawDataType.DISTANCE
}
