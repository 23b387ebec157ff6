/*
 * Reads one day of breathing data through a generated Moshi adapter and exposes it as
 * RawHealthData; defaults let missing keys still decode.
 */
package com.zenledor.network.request

import com.zenledor.SpikeRawDataType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BreathingRawData(
    @Json(name = "date") val date: String = "",
    @Json(name = "timezone_offset") val timeZoneOffset: String = "",
    @Json(name = "summary") val summary: BreathingSummary = BreathingSummary(),
    @Json(name = "values") val values: List<BreathingRecord> = listOf(BreathingRecord())
) : RawHealthData {
    /**
     * Declared in the body rather than the constructor, so JSON never sets it.
     */
    override val type: SpikeRawDataType = SpikeRawDataType.BREATHING
}
