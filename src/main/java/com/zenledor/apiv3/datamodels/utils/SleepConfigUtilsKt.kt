package com.zenledor.apiv3.datamodels.utils

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import com.zenledor.apiv3.datamodels.SleepConfig
import kotlin.reflect.KClass

/**
 * Aggregated set of HealthConnect [Record] subclasses related to given collection of sleep config.
 * Includes [SleepSessionRecord] whenever the collection is not empty
 *
 * @param enhancedPermissionGranted - is enhanced health connect permissions granted
 */
fun Set<SleepConfig>.healthConnectRecordTypes(enhancedPermissionGranted: Boolean): Set<KClass<out Record>> =
    (if (isEmpty()) emptySet() else setOf(SleepSessionRecord::class)) +
            asSequence()
                .mapNotNull { it.includeMetricTypes?.healthConnectRecordTypes(enhancedPermissionGranted) }
                .flatten()
                .distinct()
                .toSet()
