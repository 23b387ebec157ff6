/*
 * Holds a dated activity summary parsed from JSON by Moshi, mapping each snake_case key to a
 * property; every field except the date is nullable and defaults to null.
 */
package com.zenledor.network.request

import com.zenledor.SpikeRawDataType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The generated adapter falls back to the constructor defaults for any key missing from the JSON.
 */
@JsonClass(generateAdapter = true)
internal data class ActivitiesSummaryRawData(
    @Json(name = "date")
    val date: String = "",
    @Json(name = "avg_hr")
    val avgHr: Long? = null,
    @Json(name = "calories_active")
    val caloriesActive: Double? = null,
    @Json(name = "calories_bmr")
    val caloriesBmr: Double? = null,
    @Json(name = "calories_total")
    val caloriesTotal: Double? = null,
    @Json(name = "distance")
    val distance: Double? = null,
    @Json(name = "elevation")
    val elevation: Int? = null,
    @Json(name = "floors")
    val floors: Int? = null,
    @Json(name = "max_hr")
    val maxHr: Long? = null,
    @Json(name = "min_hr")
    val minHr: Long? = null,
    @Json(name = "resting_hr")
    val restingHr: Long? = null,
    @Json(name = "steps")
    val steps: Long? = null,
) : RawHealthData {
    /**
     * A fixed tag that lets code working with RawHealthData tell which kind of record this is.
     */
    override val type = SpikeRawDataType.ACTIVITIES_SUMMARY
}
