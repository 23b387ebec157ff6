package com.zenledor.network.request

/**
 * Both fields may be null, for example when there are no readings; toString then prints them as
 * "null" instead of failing.
 */
data class WaterPercentageStats(
    @com.squareup.moshi.Json(name = "avg")
    val avg: Double? = null,
    @com.squareup.moshi.Json(name = "count")
    val count: Int? = null
) {
    override fun toString(): String {
        val s = StringBuilder("WaterPercentageStats(avg=")
        s.append(avg)
        s.append(", count=")
        s.append(count)
        s.append(')')
        return s.toString()
    }
}
