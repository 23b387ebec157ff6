/*
 * Groups a WeightStats summary with its WeightValue readings; both default to empty objects or
 * lists.
 */
package com.zenledor.network.request

data class Weight(
    @com.squareup.moshi.Json(name = "stats")
    val stats: WeightStats = WeightStats(),
    @com.squareup.moshi.Json(name = "values")
    val values: List<WeightValue> = emptyList()
)
