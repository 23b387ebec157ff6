/*
 * Moshi maps this request body holding one date's heart readings. Every field has a default, so an
 * empty instance or JSON that lacks keys still gets nested default objects, not nulls.
 */
package com.zenledor.network.request

import com.zenledor.SpikeRawDataType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartRateRawData(
    @Json(name = "date") val date: String = "",
    @Json(name = "timezone_offset") val timeZoneOffset: String = "",
    @Json(name = "heartRate") val heartRate: HeartRate = HeartRate(),
    @Json(name = "restingHeartRate") val restingHeartRate: RestingHeartRate = RestingHeartRate(),
    @Json(name = "heartRateVariability") val heartRateVariability: HeartRateVariability = HeartRateVariability()
) : RawHealthData {
    /**
     * This overrides the interface member with a constant, so every instance reports
     * SpikeRawDataType.HEART.
     */
    override val type: SpikeRawDataType = SpikeRawDataType.HEART
}
