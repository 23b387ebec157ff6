/*
 * One bone-mass reading; the JSON key is capitalized "Time", unlike the breathing records.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

data class BoneMassValue(
    @Json(name = "Time") val time: String = "",
    @Json(name = "value") val value: Double? = null
)
