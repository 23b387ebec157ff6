/*
 * One timed variability reading with nullable value, coverage, hf and if; if needs backticks
 * because it is a Kotlin keyword, while its JSON key stays if.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartRateVariabilityValue(
    @Json(name = "startTime") val startTime: String = "",
    @Json(name = "endTime") val endTime: String = "",
    @Json(name = "value") val value: Double? = null,
    @Json(name = "coverage") val coverage: Double? = null,
    @Json(name = "hf") val hf: Double? = null,
    @Json(name = "if") val `if`: Double? = null
)
