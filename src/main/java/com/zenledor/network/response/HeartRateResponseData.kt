/*
 * Moshi decodes one day of heart-rate JSON into a SpikeResponseData tagged HEART: summary
 * statistics, intraday samples, an HRV summary and intraday HRV. Every constructor field is
 * nullable, so a missing key becomes null and the parse does not fail.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Several Kotlin names differ from their JSON keys; for example, time_zone_offset maps to
 * timezoneOffset.
 */
@JsonClass(generateAdapter = true)
data class HeartRateResponseData(
    @Json(name = "date")
    val date: String?,

    @Json(name = "time_zone_offset")
    val timezoneOffset: Int?,

    @Json(name = "resting_hr")
    val restingHeartRate: Double?,

    @Json(name = "min_hr")
    val minHeartRate: Double?,

    @Json(name = "avg_hr")
    val avgHeartRate: Double?,

    @Json(name = "max_hr")
    val maxHeartRate: Double?,


    @Json(name = "heart_rate_samples")
    val heartRateSamples: List<SpikeHRIntradayData>?,

    // Heart Rate Variability DTO
    @Json(name = "heart_rate_variability")
    val heartRateVariability: SpikeHRVData?,


    @Json(name = "intraday_hrv")
    val intradayHRV: List<SpikeHRVIntradayData>?,

    @Json(name = "source")
    val source: String?
) : SpikeResponseData {

    /**
     * The tag is a body property, so it is not a constructor parameter and takes no part in equals
     * or copy.
     */
    override val dataType: String = "HEART" // Required by the SpikeResponseData interface

    /**
     * This lists the constructor fields in declaration order and renders nested lists and DTOs
     * through their own toString. The dataType tag is not part of the output.
     */
    override fun toString(): String {
        return "HeartRateResponseData(" +
                "date=$date, " +
                "timezoneOffset=$timezoneOffset, " +
                "restingHeartRate=$restingHeartRate, " +
                "minHeartRate=$minHeartRate, " +
                "avgHeartRate=$avgHeartRate, " +
                "maxHeartRate=$maxHeartRate, " +
                "heartRateSamples=$heartRateSamples, " +
                "heartRateVariability=$heartRateVariability, " +
                "intradayHRV=$intradayHRV, " +
                "source=$source" +
                ")"
    }
}
