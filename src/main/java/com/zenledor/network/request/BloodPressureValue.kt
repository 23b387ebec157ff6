/*
 * Holds one blood pressure reading for Moshi: a time string and nullable systolic and diastolic
 * values.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

internal data class BloodPressureValue(
    @Json(name = "Time") val time: String = "",
    @Json(name = "valueSystolic") val valueSystolic: Double? = null,
    @Json(name = "valueDiastolic") val valueDiastolic: Double? = null
)
