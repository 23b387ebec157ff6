package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi-generated adapter; a missing "timeseries" key yields null rather than an empty list.
 */
@JsonClass(generateAdapter = true)
data class DiffFromBaselineTemperatureData(
    @Json(name = "diff_temperature_celsius")
    val diffTemperatureCelsius: Double?,

    // This is the list of time series data
    @Json(name = "timeseries")
    val timeseries: List<DiffFromBaselineTemperatureTimeSeriesData>?
)
