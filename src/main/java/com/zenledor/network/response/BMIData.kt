/*
 * Holds a BMI result as a single nullable value plus an optional list of TimeSeriesData points.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BMIData(
    @Json(name = "value") val value: Double?,
    @Json(name = "timeseries") val timeseries: List<TimeSeriesData>?,
)
