/*
 * Groups body fat summary stats with the timed readings; the defaults give null stats and no
 * values.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

internal data class BodyFatPercentage(
    @Json(name = "stats") val stats: BodyFatPercentageStats = BodyFatPercentageStats(),
    @Json(name = "values") val values: List<BodyFatPercentageValue> = emptyList()
)
