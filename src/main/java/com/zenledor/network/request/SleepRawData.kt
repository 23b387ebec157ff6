/*
 * Holds one sleep session mapped from snake_case JSON keys, with its summary and level entries.
 * Absent keys fall back to blank strings, an empty summary and no levels.
 */
package com.zenledor.network.request

import com.zenledor.SpikeRawDataType
import com.squareup.moshi.Json

/**
 * Sleep session raw data.
 */
data class SleepRawData(
        @Json(name = "bedtime_start")
        val bedtimeStart: String = "",
        @Json(name = "bedtime_end")
        val bedtimeEnd: String = "",
        @Json(name = "timezone_offset")
        val timeZoneOffset: String = "",
        @Json(name = "summary")
        val summary: SleepSummary = SleepSummary(),
        @Json(name = "levels")
        val levels: List<Level> = emptyList()
) : RawHealthData {
    /**
     * The type is set in the class body, so every instance reports SLEEP.
     */
    override val type: SpikeRawDataType = SpikeRawDataType.SLEEP
}
