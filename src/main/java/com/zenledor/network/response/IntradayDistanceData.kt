/*
 * One intraday distance sample: a time string and a whole-number value, both nullable.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class IntradayDistanceData(
	/* 时间 */
	@Json(name = "time")
	val time: String?,

	/* 值 */
	@Json(name = "value")
	val value: Int?,

)
