/*
 * Oxygen saturation data for a date and timezone offset, with summary and records, exposed as
 * RawHealthData; by default the values list holds one default record rather than none.
 */
package com.zenledor.network.request

import com.zenledor.SpikeRawDataType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OxygenSaturationRawData(
    @Json(name = "date") val date: String = "",
    @Json(name = "timezone_offset") val timeZoneOffset: String = "",
    @Json(name = "summary") val summary: OxygenSaturationSummary = OxygenSaturationSummary(),
    @Json(name = "values") val values: List<OxygenSaturationRecord> = listOf(
        OxygenSaturationRecord()
    )
) : RawHealthData {
    /**
     * Fixed tag that marks this payload as oxygen saturation.
     */
    override val type = SpikeRawDataType.OXYGEN_SATURATION
}
