/*
 * Moshi model of a timed entry whose value nests a SpikeHRVIntradayValueData object; both are
 * nullable.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SpikeHRVIntradayData constructor(
    @Json(name = "time") val time:String?,
    @Json(name = "value") val value: SpikeHRVIntradayValueData?
) {
}
