package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Aktif Kalori Yakımı (Active Calories Burned) Modeli
 */
@JsonClass(generateAdapter = true)
public data class ActiveCaloriesBurned(
  @param:Json(name = "summary") public val summary: ActiveCaloriesSummary = ActiveCaloriesSummary(),
  @param:Json(name = "values") public val values: List<ActiveCaloriesRecord> = listOf(ActiveCaloriesRecord())
)
