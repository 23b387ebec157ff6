package com.zenledor.apiv3.datamodels.utils

import com.zenledor.apiv3.datamodels.ActivityAdditionalData

object ActivityAdditionalDataUtils {
    /**
     * Returns null when no entry's value matches exactly. The match is case-sensitive.
     */
    fun fromValue(value: String): ActivityAdditionalData? {
        val values = ActivityAdditionalData.values()

        for (setting in values.iterator()) {
            if (setting.value == value) {
                return setting
            }
        }

        return null
    }
}
