/*
 * Maps a string to the ActivityTag entry with an equal value, falling back to UNKNOWN instead of
 * null.
 */
package com.zenledor.apiv3.datamodels.utils

import com.zenledor.apiv3.datamodels.ActivityTag

object ActivityTagUtils {
    fun fromValue(value: String): ActivityTag {
        for (entry in ActivityTag.values()) {
            if (entry.value == value) {
                return entry
            }
        }

        return ActivityTag.UNKNOWN
    }
}
