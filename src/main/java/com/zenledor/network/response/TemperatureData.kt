/*
 * Groups temperature readings parsed by Moshi: skin, core and baseline core share
 * DetailedTemperatureData, while the difference from baseline has its own type; each may be null.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TemperatureData(
    @Json(name = "skin_temperature") val skinTemperature: DetailedTemperatureData?,
    @Json(name = "core_temperature") val coreTemperature: DetailedTemperatureData?,
    @Json(name = "baseline_core_temperature") val baselineCoreTemperature: DetailedTemperatureData?,
    @Json(name = "diff_from_baseline_temperature") val diffFromBaselineTemperature: DiffFromBaselineTemperatureData?
)
