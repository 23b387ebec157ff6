/*
 * Moshi-mapped average and count of core temperature readings, null when absent.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

data class CoreTemperatureStats(
	@Json(name = "avg")
	val avg: Double? = null,
	@Json(name = "count")
	val count: Int? = null,
)
