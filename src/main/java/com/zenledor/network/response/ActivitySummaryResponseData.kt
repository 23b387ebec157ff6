/*
 * Holds one daily activity summary decoded from JSON. Moshi's generated adapter maps each
 * snake_case key to a camelCase property. Every property is nullable, so an absent key or a JSON
 * null becomes null instead of a decoding error. The date and provider timestamp are kept as raw
 * strings and are not parsed here.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ActivitySummaryResponseData(
    @Json(name = "avg_hr") val avgHr: Int?,
    @Json(name = "avg_stress_level") val avgStressLevel: Int?,
    @Json(name = "calories_active") val caloriesActive: Int?,
    @Json(name = "calories_bmr") val caloriesBmr: Int?,
    @Json(name = "calories_total") val caloriesTotal: Int?,
    @Json(name = "daily_movement") val dailyMovement: Int?,
    @Json(name = "date") val date: String?,
    @Json(name = "distance") val distance: Double?,
    @Json(name = "elevation") val elevation: Int?,
    @Json(name = "floors") val floors: Int?,
    @Json(name = "high") val high: Int?,
    @Json(name = "high_stress_duration") val highStressDuration: Int?,
    @Json(name = "low") val low: Int?,
    @Json(name = "low_stress_duration") val lowStressDuration: Int?,
    @Json(name = "max_hr") val maxHr: Int?,
    @Json(name = "max_stress_level") val maxStressLevel: Int?,
    @Json(name = "medium") val medium: Int?,
    @Json(name = "medium_stress_duration") val mediumStressDuration: Int?,
    @Json(name = "min_hr") val minHr: Int?,
    @Json(name = "resting_hr") val restingHr: Int?,
    @Json(name = "sedentary_minutes") val sedentaryMinutes: Int?,
    @Json(name = "source") val source: String?,
    @Json(name = "steps") val steps: Int?,
    @Json(name = "stress_duration") val stressDuration: Int?,
    @Json(name = "provider_timestamp") val providerTimestamp: String?,
) : SpikeResponseData {
    /**
     * This value is the same for every instance, whatever the JSON holds. Because it is declared
     * in the body, it is left out of the data class's generated equals, hashCode, toString and
     * copy.
     */
    override val dataType: String = "ACTIVITIES_SUMMARY"
}
