/*
 * Combines blood pressure summary statistics with its readings; a missing part defaults to empty.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

internal data class BloodPressure(
    @Json(name = "stats")
    val stats: BloodPressureStats = BloodPressureStats(),
    @Json(name = "values")
    val values: List<BloodPressureValue> = emptyList(),
)
