/*
 * Pairs aggregate BMI statistics with the individual readings; both default to empty.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

internal data class BMI(
    @Json(name = "stats")
    val stats: BMIStats = BMIStats(),
    @Json(name = "values")
    val values: List<BMIValue> = emptyList(),
)
