/*
 * Moshi-mapped device description with nullable manufacturer and model and an integer type that
 * defaults to 0.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HCRecordDevice(
    @Json(name = "manufacturer") val manufacturer: String? = null,
    @Json(name = "model") val model: String? = null,
    @Json(name = "type") val type: Int = 0
) {
    /**
     * Empty companion, usable as a receiver for companion extension functions.
     */
    companion object
}
