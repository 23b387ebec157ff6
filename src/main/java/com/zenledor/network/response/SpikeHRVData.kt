/*
 * Moshi model pairing the day_hrv and sleep_hrv JSON values; either may be null.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SpikeHRVData(
    @Json(name = "day_hrv") val dayHRV: Double?,
    @Json(name = "sleep_hrv") val sleepHRV: Double?
)
