/*
 * Moshi-mapped glucose payload for one date and timezone offset, holding a summary and individual
 * readings, and reporting GLUCOSE as its RawHealthData type.
 */
package com.zenledor.network.request

import com.zenledor.SpikeRawDataType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A missing values key yields a one-element list holding a blank GlucoseRecord, not an empty list.
 */
@JsonClass(generateAdapter = true)
internal data class GlucoseRawData(
    @Json(name = "date") val date: String = "",
    @Json(name = "timezone_offset") val timeZoneOffset: String = "",
    @Json(name = "summary") val summary: GlucoseSummary = GlucoseSummary(),
    @Json(name = "values") val values: List<GlucoseRecord> = listOf(GlucoseRecord())
) : RawHealthData {
    override val type: SpikeRawDataType = SpikeRawDataType.GLUCOSE
}
