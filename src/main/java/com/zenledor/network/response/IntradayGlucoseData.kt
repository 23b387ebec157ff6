/*
 * Holds one intraday glucose reading: its time, raw, realtime and smoothed values, plus status,
 * trend and trend rate. @Json maps snake-case keys such as realtime_value to camelCase properties,
 * and any field may be null.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class IntradayGlucoseData(
	/* 时间 */
	@Json(name = "time")
	val time: String?,

	/* 值 */
	@Json(name = "value")
	val value: Double?,

	/* Realtime_value */
	@Json(name = "realtime_value")
	val realtimeValue: Double?,

	/* 平滑值 */
	@Json(name = "smoothed_value")
	val smoothedValue: Double?,

	/* 状态 */
	@Json(name = "status")
	val status: String?,

	/* 趋势 */
	@Json(name = "trend")
	val trend: String?,

	/* trend_rate */
	@Json(name = "trend_rate")
	val trendRate: Double?,

)
