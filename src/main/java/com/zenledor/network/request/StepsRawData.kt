/*
 * Step data for one date, exposed to callers as RawHealthData of type STEPS.
 */
package com.zenledor.network.request

import com.zenledor.SpikeRawDataType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * If the values key is absent, the field defaults to a one-element list holding an empty
 * StepsRecord, not to an empty list.
 */
@JsonClass(generateAdapter = true)
data class StepsRawData(
    @Json(name = "date")
    val date: String = "",
    @Json(name = "timezone_offset")
    val timeZoneOffset: String = "",
    @Json(name = "summary")
    val summary: StepsSummary = StepsSummary(),
    @Json(name = "values")
    val values: List<StepsRecord> = listOf(StepsRecord()),
) : RawHealthData {
    override val type = SpikeRawDataType.STEPS
}
