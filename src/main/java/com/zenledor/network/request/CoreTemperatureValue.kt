/*
 * One core temperature reading; the JSON key for its timestamp is capitalized "Time".
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

data class CoreTemperatureValue(
	@Json(name = "Time")
	val time: String = "",
	@Json(name = "value")
	val value: Double? = null,
)
