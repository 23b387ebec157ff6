/*
 * Mirrors Height: summary statistics plus a list of time-stamped muscle mass samples.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

data class MuscleMass(
    @Json(name = "stats") val stats: MuscleMassStats = MuscleMassStats(),
    @Json(name = "values") val values: List<MuscleMassValue> = emptyList()
)
