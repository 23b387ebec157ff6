/*
 * Holds one intraday calorie sample, read from the keys level, mets, time and value. Every field
 * is nullable, so an absent key decodes to null.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class IntradayCaloriesData(
	/* 等级 */
	@Json(name = "level")
	val level: Int?,

	/* 代谢当量 */
	@Json(name = "mets")
	val mets: Int?,

	/* 时间 */
	@Json(name = "time")
	val time: String?,

	/* 值 */
	@Json(name = "value")
	val value: Double?,

)
