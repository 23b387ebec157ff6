/*
 * Bone-mass summary for Moshi; both fields stay null when the JSON omits them.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

data class BoneMassStats(
    @Json(name = "avg") val avg: Double? = null,
    @Json(name = "count") val count: Int? = null
)
