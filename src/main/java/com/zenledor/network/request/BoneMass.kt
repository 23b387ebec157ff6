/*
 * Groups bone mass stats with its timed values; by default the values list is empty.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

internal data class BoneMass(
    @Json(name = "stats") val stats: BoneMassStats = BoneMassStats(),
    @Json(name = "values") val values: List<BoneMassValue> = emptyList()
)
