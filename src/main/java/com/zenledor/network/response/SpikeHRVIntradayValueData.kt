package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * This class represents an individual intraday HRV sample: RMSSD, coverage,
 * high frequency (hf) and low frequency (lf) values. All values may be null.
 */

@JsonClass(generateAdapter = true)
data class SpikeHRVIntradayValueData(
    @Json(name = "rmssd") val rmssd: Double?,
    @Json(name = "coverage") val coverage: Double?,
    @Json(name = "hf") val hf: Double?,
    @Json(name = "lf") val lf: Double?,
)
