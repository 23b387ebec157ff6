/*
 * Turns a Health Connect measurement into a map of a number and a unit label, converting Energy to
 * joules, Power to watts, Mass to grams and Length to meters.
 */
package com.zenledor.apiv3.moshiadapters.formatters

import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Power

public fun resultToJson(value: Any?): Map<String, Any>? {
    // Null input yields null instead of a map.
    if (value == null) return null
    return when (value) {
        is Energy -> mapOf("value" to value.inJoules, "unit" to "J")
        is Power -> mapOf("value" to value.inWatts, "unit" to "W")
        is Mass -> mapOf("value" to value.inGrams, "unit" to "g")
        is Long -> mapOf("value" to value, "unit" to "Long")
        is Length -> mapOf("value" to value.inMeters, "unit" to "m")
        else -> mapOf("value" to "", "unit" to "")

    }
}
