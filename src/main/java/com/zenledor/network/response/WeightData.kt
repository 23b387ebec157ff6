package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 体重相关数据
 */
@JsonClass(generateAdapter = true)
public data class WeightData(

	/* 体重值 */
	@Json(name = "value")
	val value: Double?,

	/* 体重时间序列 */
	@Json(name = "timeseries")
	val timeseries: List<TimeSeriesData>?,

)
