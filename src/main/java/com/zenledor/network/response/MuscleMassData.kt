package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 肌肉质量数据
 */
@JsonClass(generateAdapter = true)
public data class MuscleMassData(

	/* 肌肉质量值 */
	@Json(name = "value")
	val value: Double?,

	/* 肌肉质量时间序列 */
	@Json(name = "timeseries")
	val timeseries: List<TimeSeriesData>?,

)
