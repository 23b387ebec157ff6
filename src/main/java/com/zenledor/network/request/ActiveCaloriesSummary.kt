/*
 * Holds optional avg, count and sum totals for active calories, mapped to JSON by Moshi.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field defaults to null, so an empty summary can be built.
 */
@JsonClass(generateAdapter = true)
public data class ActiveCaloriesSummary(
  @param:Json(name = "avg") public val avg: Double? = null,
  @param:Json(name = "count") public val count: Int? = null,
  @param:Json(name = "sum") public val `sum`: Double? = null
)
