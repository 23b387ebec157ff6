package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates the adapter; absent or null JSON keys leave these fields null.
 */
@JsonClass(generateAdapter = true)
data class DetailedTemperatureData(
    @Json(name = "temperature_celsius")
    val temperatureCelsius: Double?,
    // This is the list of time series data
    @Json(name = "timeseries")
    val timeseries: List<TemperatureTimeSeriesData>?
)
