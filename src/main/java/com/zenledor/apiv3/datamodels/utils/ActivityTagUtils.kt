package com.zenledor.apiv3.datamodels.utils

import com.zenledor.apiv3.datamodels.ActivityTag

object ActivityTagUtils {
    /**
     * Unmatched values fall back to UNKNOWN, not null, unlike ActivityAdditionalDataUtils.
     */
    fun fromValue(value: String): ActivityTag {
        val values = ActivityTag.values()

        for (setting in values.iterator()) {
            if (setting.value == value) {
                return setting
            }
        }

        return ActivityTag.UNKNOWN
    }
}
