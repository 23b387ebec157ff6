/*
 * Finds the ActivityAdditionalData entry whose value equals the given string by linear scan; no
 * match yields null.
 */
package com.zenledor.apiv3.datamodels.utils

import com.zenledor.apiv3.datamodels.ActivityAdditionalData

object ActivityAdditionalDataUtils {
    fun fromValue(value: String): ActivityAdditionalData? {
        for (entry in ActivityAdditionalData.values()) {
            if (entry.value == value) {
                return entry
            }
        }

        return null
    }
}
