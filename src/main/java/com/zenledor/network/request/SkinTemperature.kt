package com.zenledor.network.request

import com.squareup.moshi.Json

/** Skin temperature container. */
data class SkinTemperature(
  @Json(name = "stats") val stats: SkinTemperatureStats = SkinTemperatureStats(),
  @Json(name = "values") val values: List<SkinTemperatureValue> = emptyList(),
)
