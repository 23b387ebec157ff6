/*
 * Reads one day of calorie data through a generated Moshi adapter, splitting total and active burn
 * into nested objects that are default-built when their keys are absent.
 */
package com.zenledor.network.request

import com.zenledor.SpikeRawDataType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CaloriesRawData(
    @Json(name = "date") val date: String = "",
    @Json(name = "timezone_offset") val timeZoneOffset: String = "",
    @Json(name = "totalCaloriesBurned") val totalCaloriesBurned: TotalCaloriesBurned = TotalCaloriesBurned(),
    @Json(name = "activeCaloriesBurned") val activeCaloriesBurned: ActiveCaloriesBurned = ActiveCaloriesBurned()
) : RawHealthData {
    /**
     * Declared in the body, so decoding cannot change it.
     */
    override val type: SpikeRawDataType = SpikeRawDataType.CALORIES
}
