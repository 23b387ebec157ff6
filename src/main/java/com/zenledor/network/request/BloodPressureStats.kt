/*
 * Average systolic and diastolic pressure plus a reading count, each left null when its JSON key
 * is absent.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json

internal data class BloodPressureStats(
    @Json(name = "avg_systolic")
    val avgSystolic: Double? = null,
    @Json(name = "avg_diastolic")
    val avgDiastolic: Double? = null,
    @Json(name = "count")
    val count: Int? = null,
)
