package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * This class represents the overall response to the Provide endpoint.
 * Sources - the list of sources tried.
 * Entries - the collected entries, empty when none are given.
 */

@JsonClass(generateAdapter = true)
data class SpikeResponse(
    @Json(name = "date_from") val dateFrom: String?,
    @Json(name = "date_to") val dateTo: String?,
    @Json(name = "end_user_id") val endUserId: String?,
    @Json(name = "sources") val sources: List<SpikeSource>?,
    @Json(name = "collected_at") val collectedAt: String?,
    @Json(name = "entries") val entries: List<SpikeResponseData>? = emptyList(),
)
