package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Spike API bone mass data object response
 */
@JsonClass(generateAdapter = true)
internal data class BoneMassData(
    @Json(name = "value")
    val value : Double?,

    @Json(name = "timeseries")
    val timeseries : List<TimeSeriesData>?
)
