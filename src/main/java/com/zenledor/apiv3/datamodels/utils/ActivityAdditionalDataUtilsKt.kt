/*
 * Translates each ActivityAdditionalData entry into the query flags that request that data from
 * the endpoints.
 */
@file:JvmName("ActivityAdditionalDataUtilsKt")

package com.zenledor.apiv3.datamodels.utils

import com.zenledor.apiv3.datamodels.ActivityAdditionalData
import com.zenledor.apiv3.network.endpoints.QueryFlag

internal fun ActivityAdditionalData.getQueryFlags(): List<QueryFlag> {

    // The when has no else branch, so a new enum entry will not compile until it is mapped here;
    // every entry now yields a single flag.
    return when (this) {
        ActivityAdditionalData.SESSIONS -> listOf(QueryFlag.INCLUDE_SESSIONS)
        ActivityAdditionalData.SAMPLES -> listOf(QueryFlag.INCLUDE_SAMPLE_METRICS)
        ActivityAdditionalData.LAPS -> listOf(QueryFlag.INCLUDE_LAP_METRICS)
        ActivityAdditionalData.SEGMENTS -> listOf(QueryFlag.INCLUDE_SEGMENT_METRICS)
        ActivityAdditionalData.SPLITS -> listOf(QueryFlag.INCLUDE_SPLIT_METRICS)
        ActivityAdditionalData.ROUTE_POINTS -> listOf(QueryFlag.INCLUDE_ROUTE_METRICS)
    }
}
