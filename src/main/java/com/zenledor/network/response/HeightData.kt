package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 身高相关数据
 */
@JsonClass(generateAdapter = true)
public data class HeightData(

	/* 身高值 */
	@Json(name = "value")
	val value: Double?,

	/* 身高时间序列 */
	@Json(name = "timeseries")
	val timeseries: List<TimeSeriesData>?,

)
