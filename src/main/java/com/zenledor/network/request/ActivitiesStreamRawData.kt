/*
 * Describes one activity record as Moshi reads it from JSON, mapping each snake_case key to a
 * Kotlin property and exposing it as RawHealthData tagged with the activities-stream type.
 */
package com.zenledor.network.request

import com.zenledor.SpikeRawDataType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates the adapter at build time; a missing key keeps its default, so text fields stay
 * non-null, metrics become null and laps holds one default Lap rather than an empty list.
 */
@JsonClass(generateAdapter = true)
data class ActivitiesStreamRawData(
    @Json(name = "time_start") val timeStart: String = "",
    @Json(name = "time_end") val timeEnd: String = "",
    @Json(name = "timezone_offset") val timeZoneOffset: String = "",
    @Json(name = "activity_name") val activityName: String = "",
    @Json(name = "activity_type_id") val activityTypeId: Int? = null,
    @Json(name = "avg_watts") val avgWatts: Double? = null,
    @Json(name = "avg_hr") val avgHr: Long? = null,
    @Json(name = "avg_hrv") val avgHrv: Double? = null,
    @Json(name = "avg_speed") val avgSpeed: Double? = null,
    @Json(name = "calories") val calories: Double? = null,
    @Json(name = "device_watts") val deviceWatts: Double? = null,
    @Json(name = "distance") val distance: Double? = null,
    @Json(name = "elev_high") val elevHigh: Double? = null,
    @Json(name = "elev_low") val elevLow: Double? = null,
    @Json(name = "hr_zones") val hrZones: Int? = null,
    @Json(name = "map") val map: String = "",
    @Json(name = "max_hr") val maxHr: Long? = null,
    @Json(name = "max_speed") val maxSpeed: Double? = null,
    @Json(name = "max_watts") val maxWatts: Double? = null,
    @Json(name = "min_hr") val minHr: Long? = null,
    @Json(name = "moving_time") val movingTime: Long? = null,
    @Json(name = "steps") val steps: Long? = null,
    @Json(name = "total_elevation_gain") val totalElevationGain: Double? = null,
    @Json(name = "weighted_avg_watts") val weighedAvgWatts: Double? = null,
    @Json(name = "laps") val laps: List<Lap> = listOf(Lap()),
    @Json(name = "recording_method") val recordingMethod: Int? = null
) : RawHealthData {
    // Declared in the body, not the constructor, so input cannot change it, and data-class equals,
    // hashCode and copy ignore it.
    override val type: SpikeRawDataType = SpikeRawDataType.ACTIVITIES_STREAM
}
