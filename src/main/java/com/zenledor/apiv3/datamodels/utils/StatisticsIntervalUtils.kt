package com.zenledor.apiv3.datamodels.utils

import com.zenledor.apiv3.datamodels.StatisticsInterval

object StatisticsIntervalUtils {

    /**
     * Returns [value] value as [StatisticsInterval].  Will return [StatisticsInterval.DAY] if not able to
     * match one
     */
    fun fromValue(value: String): StatisticsInterval {
        // Exact, case-sensitive match on value. An unrecognised or empty string yields DAY rather
        // than an error.
        for (entry in StatisticsInterval.values()) {
            if (entry.value == value) {
                return entry
            }
        }
        // Return DAY as a default value if no match is found
        return StatisticsInterval.DAY
    }
}
