/*
 * Derives request settings from ActivityConfig: the query flags implied by its requested
 * additional data, and the Health Connect record types that a set of configs needs.
 */
@file:JvmName("ActivityConfigUtilsKt")

package com.zenledor.apiv3.datamodels.utils

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import com.zenledor.apiv3.datamodels.ActivityConfig
import com.zenledor.apiv3.network.endpoints.QueryFlag
import kotlin.reflect.KClass

internal fun ActivityConfig.getQueryFlags(): Set<QueryFlag> {
    // Null includeAdditionalData gives an empty set, and flags shared by several entries collapse
    // into one.
    return includeAdditionalData?.map {
        it.getQueryFlags()
    }?.flatten()?.toSet() ?: emptySet()
}

fun Set<ActivityConfig>.healthConnectRecordTypes(enhancedPermissionGranted: Boolean): Set<KClass<out Record>> {
    val types = this.asSequence()
        .mapNotNull {
            it.includeMetricTypes?.healthConnectRecordTypes(enhancedPermissionGranted)
        }
        .flatten()
        .distinct()
        .toSet()

    // Ensure we receive information about workouts if at least something was requested
    val workoutTypes: Set<KClass<out Record>> =
        if (this.isEmpty()) emptySet() else setOf(ExerciseSessionRecord::class)

    // For example, one config with null includeMetricTypes still yields only
    // ExerciseSessionRecord, while an empty set of configs yields nothing.
    return workoutTypes + types
}
