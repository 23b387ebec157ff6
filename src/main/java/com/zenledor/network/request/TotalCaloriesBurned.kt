/*
 * Pairs a calories-burned summary with its records; unlike StepsRawData it carries no date, offset
 * or type tag.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TotalCaloriesBurned(
    @Json(name = "summary")
    val summary: TotalCaloriesSummary = TotalCaloriesSummary(),
    @Json(name = "values")
    val values: List<TotalCaloriesRecord> =  listOf(TotalCaloriesRecord())
)
