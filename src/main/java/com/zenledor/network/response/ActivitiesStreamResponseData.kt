/*
 * Holds one activity record decoded from JSON by Moshi, mapping each snake_case key to a nullable
 * property, so a key that is missing or null in the payload leaves that property null. Heart-rate
 * zones, laps and samples are decoded as lists of their declared element types. Implementing
 * SpikeResponseData makes the record carry a fixed type tag.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter = true has Moshi's code generator build a JsonAdapter for this class at compile
 * time instead of using reflection, which needs the Moshi codegen processor in the build.
 */
@JsonClass(generateAdapter = true)
data class ActivitiesStreamResponseData(
    @Json(name="activity_name") val activityName: String?,
    @Json(name="activity_type_id") val activityTypeId: String?,
    @Json(name="average_watts") val averageWatts: Int?,
    @Json(name="avg_hr") val avgHr: Int?,
    @Json(name="avg_hr_variability") val avgHrVariability: Int?,
    @Json(name="avg_speed") val avgSpeed: Double?,
    @Json(name="calories") val calories: Int?,
    @Json(name="device_watts") val deviceWatts: Boolean?,
    @Json(name="distance") val distance: Int?,
    @Json(name="elev_high") val elevHigh: Double?,
    @Json(name="elev_low") val elevLow: Double?,
    @Json(name="hr_zones") val hrZones: List<HrZone>?,
    @Json(name="laps") val laps: List<Lap>?,
    @Json(name="map") val map: String?,
    @Json(name="max_hr") val maxHr: Int?,
    @Json(name="max_pace_in_minutes_per_kilometer") val maxPaceInMinutesPerKilometer: Double?,
    @Json(name="max_speed") val maxSpeed: Double?,
    @Json(name="max_watts") val maxWatts: Int?,
    @Json(name="min_hr") val minHr: Int?,
    @Json(name="moving_time") val movingTime: Int?,
    @Json(name="provider_activity_name") val providerActivityName: String?,
    @Json(name="provider_activity_type_id") val providerActivityTypeId: String?,
    @Json(name="provider_activity_id") val providerActivityId: String?,
    @Json(name="provider_user_id") val providerUserId: String?,
    @Json(name="samples") val samples: List<Sample>?,
    @Json(name="source") val source: String?,
    @Json(name="manual") val manual: Boolean?,
    @Json(name="steps") val steps: Int?,
    @Json(name="time_end") val timeEnd: String?,
    @Json(name="time_start") val timeStart: String?,
    @Json(name="timezone_offset") val timezoneOffset: Int?,
    @Json(name="total_elevation_gain") val totalElevationGain: Double?,
    @Json(name="total_elevation_loss") val totalElevationLoss: Double?,
    @Json(name="weighted_average_watts") val weightedAverageWatts: Int?,
    @Json(name="original_source") val originalSource: List<String>?,
) : SpikeResponseData {
    // Declared in the body rather than the constructor, so every instance reports the same tag
    // whatever the payload holds.
    override val dataType: String = "ACTIVITIES_STREAM"
}
