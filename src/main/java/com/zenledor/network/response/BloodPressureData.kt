/*
 * Holds one blood pressure reading decoded by Moshi. The timestamp stays a raw string, and each
 * pressure may be null independently of the other.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BloodPressureData(
    @Json(name = "timestamp") val timestamp: String?,
    @Json(name = "systolic_blood_pressure") val systolicBloodPressure: Int?,
    @Json(name = "diastolic_blood_pressure") val diastolicBloodPressure: Int?,
)
