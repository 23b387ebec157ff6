/*
 * One BMI reading, whose timestamp comes from the capitalized JSON key "Time".
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

internal data class BMIValue(
    @Json(name = "Time")
    val time: String = "",
    @Json(name = "value")
    val value: Double? = null,
)
