/*
 * Aggregate BMI figures, an average and a count, each null when absent.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

internal data class BMIStats(
    @Json(name = "avg")
    val avg: Double? = null,
    @Json(name = "count")
    val count: Int? = null,
)
