/*
 * One height sample; the JSON key "Time" is capitalized, unlike "value".
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

data class HeightValue(
    @Json(name = "Time") val time: String = "",
    @Json(name = "value") val value: Double? = null
)
