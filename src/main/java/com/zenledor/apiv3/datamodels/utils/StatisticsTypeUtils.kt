package com.zenledor.apiv3.datamodels.utils

import com.zenledor.apiv3.datamodels.StatisticsType

object StatisticsTypeUtils {

    /**
     * Returns [value] value as [StatisticsType]. Will return [StatisticsType.UNKNOWN] if not able to
     * match one
     *
     * **Note:** search is case-sensitive
     */
    fun fromValue(value: String): StatisticsType {
        // Linear scan over all entries. Any unmatched string, including an empty one, maps to
        // UNKNOWN, so this never throws.
        for (entry in StatisticsType.values()) {
            if (entry.value == value) {
                return entry
            }
        }
        // Return UNKNOWN as a default value if no match is found
        return StatisticsType.UNKNOWN
    }
}
