/*
 * Moshi model pairing summary statistics with time-stamped height samples.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

data class Height(
    @Json(name = "stats") val stats: HeightStats = HeightStats(),
    @Json(name = "values") val values: List<HeightValue> = emptyList()
)
