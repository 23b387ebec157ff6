package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Model for an entry in the timeseries list of DiffFromBaselineTemperatureData.
 */
@JsonClass(generateAdapter = true)
data class DiffFromBaselineTemperatureTimeSeriesData(
    @Json(name = "timestamp")
    val timestamp: String?,

    // The difference from the baseline temperature at this timestamp
    @Json(name = "diff_temperature_celsius")
    val diffTemperatureCelsius: Double?
)
