/*
 * Moshi-decoded model of one sleep record that maps the API's snake_case JSON keys onto Kotlin
 * properties. Every property is nullable, so absent or null keys decode to null instead of failing
 * the parse. It implements SpikeResponseData, and its fixed dataType of "SLEEP" identifies it when
 * held as that interface.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter = true has Moshi codegen build this adapter at compile time, so the annotation
 * processor must run.
 */
@JsonClass(generateAdapter = true)
data class SleepResponseData constructor(
    @Json(name = "date") val date: String?,
    @Json(name = "bedtime_start") val bedtimeStart: String?,
    @Json(name = "bedtime_end") val bedtimeEnd: String?,
    @Json(name = "timezone_offset") val timezoneOffset: Int?,
    @Json(name = "bedtime_duration") val bedtimeDuration: Int?,
    @Json(name = "total_sleep") val totalSleep: Int?,
    @Json(name = "awake") val awake: Int?,
    @Json(name = "light") val light: Int?,
    @Json(name = "rem") val rem: Int?,
    @Json(name = "deep") val deep: Int?,
    @Json(name = "hr_lowest") val hrLowest: Int?,
    @Json(name = "hr_average") val hrAverage: Int?,
    @Json(name = "efficiency") val efficiency: Double?,
    @Json(name = "latency") val latency: Int?,
    @Json(name = "temperature_delta") val temperatureDelta: Double?,
    @Json(name = "average_hrv") val averageHrv: Int?,
    @Json(name = "respiratory_rate") val respiratoryRate: Int?,
    @Json(name = "standardized_sleep_score") val standardizedSleepScore: Int?,
    @Json(name = "source_specific_sleep_score") val sourceSpecificSleepScore: Int?,
    @Json(name = "source") val source: String?,
    @Json(name = "levels") val levels: List<Level>?
): SpikeResponseData {
    /**
     * This is declared in the body rather than the constructor, so it is set by its initializer on
     * every instance.
     */
    override val dataType: String = "SLEEP"
}
