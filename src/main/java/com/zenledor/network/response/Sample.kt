/*
 * Maps one JSON sample object onto nullable properties through a Moshi adapter generated at
 * compile time, renaming snake_case keys to camelCase properties; a key missing from the JSON
 * leaves its property null.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Sample(
    @Json(name = "air_temperature") val airTemperature: Double?,
    @Json(name = "bike_cadence_rpm") val bikeCadenceRpm: Any?,
    @Json(name = "distance") val distance: Double?,
    @Json(name = "elevation") val elevation: Double?,
    @Json(name = "heartrate") val heartrate: Int?,
    @Json(name = "latitude_in_degree") val latitudeInDegree: Double?,
    @Json(name = "longitude_in_degree") val longitudeInDegree: Double?,
    @Json(name = "moving_time") val movingTime: Int?,
    @Json(name = "power_in_watts") val powerInWatts: Any?,
    @Json(name = "speed") val speed: Double?,
    @Json(name = "steps_per_minute") val stepsPerMinute: Double?,
    @Json(name = "swim_cadence_strokes_per_minute") val swimCadenceStrokesPerMinute: Any?,
    @Json(name = "time_end") val timeEnd: String?,
    @Json(name = "time_start") val timeStart: String?,
    @Json(name = "timer_duration") val timerDuration: Int?
)
