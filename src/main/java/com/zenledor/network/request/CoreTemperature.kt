/*
 * Pairs core-temperature stats with readings; missing keys give default stats and an empty list.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

data class CoreTemperature(
    @Json(name = "stats") val stats: CoreTemperatureStats = CoreTemperatureStats(),
    @Json(name = "values") val values: List<CoreTemperatureValue> = emptyList()
)
