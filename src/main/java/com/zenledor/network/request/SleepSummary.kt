/*
 * Aggregate metrics for one sleep session, bound by Moshi from snake_case JSON keys; SleepRawData
 * embeds it and defaults to an instance with every field unset.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

/**
 * Every metric is nullable and defaults to null, so an absent key stays distinct from a reported
 * zero; the class itself fixes no units.
 */
data class SleepSummary(
        @Json(name = "awake")
        val awake: Long? = null,
        @Json(name = "light")
        val light: Long? = null,
        @Json(name = "rem")
        val rem: Long? = null,
        @Json(name = "deep")
        val deep: Long? = null,
        @Json(name = "total_sleep")
        val totalSleep: Long? = null,
        @Json(name = "efficiency")
        val efficiency: Float? = null,
        @Json(name = "latency")
        val latency: Int? = null,
        @Json(name = "avg_hrv")
        val avgHrv: Double? = null,
        @Json(name = "avg_hr")
        val avgHr: Long? = null,
        @Json(name = "lowest_hr")
        val lowestHr: Long? = null,
        @Json(name = "sleep_score")
        val sleepScore: Float? = null,
        @Json(name = "temperature_delta")
        val temperatureDelta: Float? = null,
        @Json(name = "count")
        val count: Int? = null
)
