/*
 * Moshi-generated summary of one exercise session; text fields default to empty and numeric fields
 * to null when the JSON omits them.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Timestamps and metadata stay raw strings, while ids, counts and durations are nullable so that a
 * missing value stays distinct from zero.
 */
@JsonClass(generateAdapter = true)
internal data class ExerciseShortRawData(
    @Json(name = "time_start")
    val timeStart: String = "",
    @Json(name = "time_end")
    val timeEnd: String = "",
    @Json(name = "timezone_offset")
    val timeZoneOffset: String = "",
    @Json(name = "activity_name")
    val activityName: String = "",
    @Json(name = "activity_type_id")
    val activityTypeId: Int? = null,
    @Json(name = "moving_time")
    val movingTime: Long? = null,
    @Json(name = "steps")
    val steps: Long? = null,
    @Json(name = "recording_method")
    val recordingMethod: Int? = null,
    @Json(name = "metadata")
    val metadata: String = "",
)
