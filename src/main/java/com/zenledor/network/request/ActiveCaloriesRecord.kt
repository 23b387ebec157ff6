/*
 * Holds one active-calories reading for a time span, read from and written to JSON by the adapter
 * Moshi generates.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field has a default, so a missing key becomes an empty time string or a null reading.
 */
@JsonClass(generateAdapter = true)
public data class ActiveCaloriesRecord(
  @param:Json(name = "startTime") public val startTime: String = "",
  @param:Json(name = "endTime") public val endTime: String = "",
  @param:Json(name = "value") public val value: Double? = null,
  @param:Json(name = "level") public val level: Int? = null,
  @param:Json(name = "mets") public val mets: Double? = null,
  @param:Json(name = "metadata") public val metadata: HCRecordMetadata? = null
)
