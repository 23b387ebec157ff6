/*
 * Water percentage stats and values; an absent values key defaults to an empty list.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

data class WaterPercentage(
    @Json(name = "stats")
    val stats: WaterPercentageStats = WaterPercentageStats(),
    @Json(name = "values")
    val values: List<WaterPercentageValue> = listOf()
)
