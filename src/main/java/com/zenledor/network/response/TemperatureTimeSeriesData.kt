/*
 * One Moshi-parsed temperature sample: a timestamp string and a Celsius value, each null when
 * absent.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TemperatureTimeSeriesData(
    @Json(name = "timestamp") val timestamp: String?,
    @Json(name = "temperature_celsius") val temperatureCelsius: Double?,
)
