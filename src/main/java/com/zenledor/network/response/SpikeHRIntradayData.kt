/*
 * Moshi model of one timed sample; missing "time" or "value" keys decode to null.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SpikeHRIntradayData constructor(
    @Json(name = "time") val time:String?,
    @Json(name = "value") val value: Double?
) {
}
