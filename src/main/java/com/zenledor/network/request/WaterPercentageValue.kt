/*
 * Holds one water-percentage reading, with its time read from the capitalised "Time" JSON key.
 */
package com.zenledor.network.request

data class WaterPercentageValue(
    @com.squareup.moshi.Json(name = "Time")
    val time: String = "",
    @com.squareup.moshi.Json(name = "value")
    val value: Double? = null
)
