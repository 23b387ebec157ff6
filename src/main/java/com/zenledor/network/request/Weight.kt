package com.zenledor.network.request

data class Weight(
    @com.squareup.moshi.Json(name = "stats")
    val stats: WeightStats = WeightStats(),
    @com.squareup.moshi.Json(name = "values")
    val values: List<WeightValue> = emptyList()
) {
    override fun toString(): String {
        val s = StringBuilder("Weight(stats=")
        // stats defaults to a WeightStats with null fields and values to an empty list. The list
        // prints through each WeightValue.toString.
        s.append(stats)
        s.append(", values=")
        s.append(values)
        s.append(')')
        return s.toString()
    }
}
