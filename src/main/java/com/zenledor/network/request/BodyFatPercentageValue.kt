/*
 * One body fat reading: a time string and a nullable value.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

internal data class BodyFatPercentageValue(
    @Json(name = "Time") val time: String = "",
    @Json(name = "value") val value: Double? = null
)
