/*
 * Holds one day of step data for the STEPS_INTRADAY entry type: a summary, the timed records and
 * the exercises. Every field has a default, so an instance can be built with no arguments.
 */
package com.zenledor.network.request

import com.zenledor.SpikeRawDataType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * values and exercises default to a list holding one blank object, not to an empty list.
 */
@JsonClass(generateAdapter = true)
internal data class StepsIntradayRawData(
    @Json(name = "date")
    val date: String = "",
    @Json(name = "timezone_offset")
    val timezoneOffset: String = "",
    @Json(name = "summary")
    val summary: StepsIntradaySummary = StepsIntradaySummary(),
    @Json(name = "values")
    val values: List<StepsIntradayRecord> = listOf(StepsIntradayRecord()),
    @Json(name = "exercises")
    val exercises: List<ExerciseShortRawData> = listOf(ExerciseShortRawData()),
) : RawHealthData {

    /**
     * Moshi ignores this field, so it never appears in the JSON.
     */
    @Json(ignore = true)
    override val type: SpikeRawDataType = SpikeRawDataType.STEPS_INTRADAY
}
