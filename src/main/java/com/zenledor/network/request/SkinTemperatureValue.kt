package com.zenledor.network.request

import com.squareup.moshi.Json

/** Skin temperature sample. */
data class SkinTemperatureValue(
        /** Timestamp of the measurement. */
        @Json(name = "Time")
        val time: String = "",

        /** Skin temperature value. */
        @Json(name = "value")
        val value: Double? = null
)
