/*
 * Sends Health Connect data for a time window to the v3 API as two kinds of request: records, one
 * request per type, and aggregation buckets. Each public method first fetches the granted
 * permissions once. It then maps its request to Health Connect record classes and passes them to
 * pushRecords, which skips any type it cannot read. pushRecords fetches each readable type, lets
 * the association providers link records across types, and only then sends them. An API error
 * thrown by one push propagates and stops the pushes still to come.
 */
package com.zenledor.apiv3.healthconnect

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import com.zenledor.apiv3.datamodels.ActivityConfig
import com.zenledor.apiv3.datamodels.MetricType
import com.zenledor.apiv3.datamodels.SleepConfig
import com.zenledor.apiv3.datamodels.StatisticsType
import com.zenledor.apiv3.datamodels.utils.healthConnectAggregationMetrics
import com.zenledor.apiv3.datamodels.utils.healthConnectRecordTypes
import com.zenledor.apiv3.datamodels.utils.obfuscationSafeName
import com.zenledor.apiv3.healthconnect.associated.AssociationProvider
import com.zenledor.apiv3.healthconnect.associated.GFitExerciseAssociationProvider
import com.zenledor.apiv3.moshiadapters.formatters.resultToJson
import com.zenledor.apiv3.network.ZenleDorV3
import com.zenledor.apiv3.network.endpoints.HealthConnectAggregationsPush
import com.zenledor.apiv3.network.endpoints.HealthConnectRecordsPush
import com.zenledor.apiv3.network.endpoints.RecordWithAssociated
import com.zenledor.apiv3.other.LogV3
import java.time.Instant
import kotlin.reflect.KClass

/**
 * Pushes the Health Connect data of a v3 request to the API before the API is queried: the
 * records of the request's types (with the enhanced types when the exercise-session read
 * permission is granted), kept to the permissions granted, and their hourly aggregations.
 */
internal class HealthConnectDataPusher(
    private val api: ZenleDorV3,
    private val manager: HealthConnectManagerV3
) {
    /**
     * The only linker here pairs exercise sessions with related records; add more providers to
     * this list to link other type pairs.
     */
    private val associationProviders: List<AssociationProvider> = listOf(GFitExerciseAssociationProvider())

    /**
     * The record classes are the enhanced set only when exercise-session reading is granted, so
     * the same statistics can fetch more types on one device than on another.
     */
    suspend fun pushSamplesAndAggregationsForStatisticsFromHealthConnectToSpike(types: Set<StatisticsType>, from: Instant, to: Instant) {
        val granted = grantedPermissions()
        pushRecords(types.healthConnectRecordTypes(isEnhanced(granted)), granted, from, to)
        // A statistic is aggregated only if every one of its record types is readable; with two
        // types and one granted, that one type's records are still pushed but the statistic gets
        // no aggregation.
        pushAggregations(types.filter { granted.readsAll(it.healthConnectRecordTypes()) }.toSet().healthConnectAggregationMetrics(), from, to)
    }

    suspend fun pushSamplesAndAggregationsForRecordsFromHealthConnectToSpike(types: Set<MetricType>, from: Instant, to: Instant) {
        val granted = grantedPermissions()
        pushRecords(types.healthConnectRecordTypes(isEnhanced(granted)), granted, from, to)
        pushAggregations(types.filter { granted.readsAll(it.healthConnectRecordTypes()) }.toSet().healthConnectAggregationMetrics(), from, to)
    }

    /**
     * A single config is wrapped in a set to reuse the set mapping to record classes.
     */
    suspend fun pushActivitiesFromHealthConnectToSpike(config: ActivityConfig, from: Instant, to: Instant) {
        val granted = grantedPermissions()
        pushRecords(setOf(config).healthConnectRecordTypes(isEnhanced(granted)), granted, from, to)
    }

    suspend fun pushSleepFromHealthConnectToSpike(config: SleepConfig, from: Instant, to: Instant) {
        val granted = grantedPermissions()
        pushRecords(setOf(config).healthConnectRecordTypes(isEnhanced(granted)), granted, from, to)
    }

    /**
     * Sends no window: for each readable, non-enhanced type it sends the latest records with
     * dateless set to true, one request per type that has any.
     */
    suspend fun pushDatelessSamplesFromHealthConnectToSpike(types: Set<MetricType>) {
        val granted = grantedPermissions()
        types.healthConnectRecordTypes(false).filter { granted.readsAll(setOf(it)) }.forEach { type ->
            val records = manager.fetchLatestRecords(type).map { RecordWithAssociated(it) }
            if (records.isNotEmpty()) api.pushRecords(HealthConnectRecordsPush(type, true, records))
        }
    }

    /**
     * Read once per public call; pushRecords reuses this set to filter types, so a grant made
     * during a push is not seen until the next call.
     */
    private suspend fun grantedPermissions(): Set<String> =
        manager.healthConnectClient.permissionController.getGrantedPermissions()

    private fun isEnhanced(granted: Set<String>) = granted.readsAll(setOf(ExerciseSessionRecord::class))

    /**
     * Returns true for an empty set, since all holds when there are no elements.
     */
    private fun Set<String>.readsAll(types: Set<KClass<out Record>>) =
        types.all { HealthPermission.getReadPermission(it) in this }

    /**
     * Reads the permitted types' records of the window, links each exercise session to its steps,
     * distance and calories, and pushes each type's records.
     */
    private suspend fun pushRecords(types: Set<KClass<out Record>>, granted: Set<String>, from: Instant, to: Instant) {
        // Types without read permission are dropped before any fetch; associateWith keeps each
        // type's position for the pairing loop below.
        val byType = types.filter { granted.readsAll(setOf(it)) }.associateWith { type ->
            manager.fetchRecords(HealthConnectRecordFilter(type, from, to)).map { RecordWithAssociated(it) }
        }.entries.toList()
        // Each unordered pair is tried once, with the earlier type on the left; three types give
        // (0,1), (0,2) and (1,2), so isSuitable sees only that order. associate returns nothing
        // and acts on the wrappers, which is why this loop ends before any push.
        for (i in byType.indices) for (j in i + 1 until byType.size) {
            associationProviders.filter { it.isSuitable(byType[i].key, byType[j].key) }
                .forEach { it.associate(byType[i].value, byType[j].value) }
        }
        // Types that returned no records are not sent; the others go one request each, in fetch
        // order.
        byType.filter { it.value.isNotEmpty() }.forEach { (type, records) ->
            LogV3.d(TAG, "Pushing ${records.size} records of type ${type.obfuscationSafeName()}.")
            api.pushRecords(HealthConnectRecordsPush(type, false, records))
        }
    }

    private suspend fun pushAggregations(metrics: Set<AggregateMetric<*>>, from: Instant, to: Instant) {
        // With no metrics there is nothing to fetch or send.
        if (metrics.isEmpty()) return
        // Each slice becomes one bucket; only the metrics its result holds get a value, keyed by
        // metricKey, so a bucket's values may cover fewer metrics than were asked for.
        val buckets = manager.fetchAggregations(HealthConnectAggregationFilter(metrics, from, to)).map { slice ->
            HealthConnectAggregationsPush.Bucket(
                slice.startTime,
                slice.endTime,
                slice.zoneOffset,
                metrics.filter { slice.result.contains(it) }.associate { it.metricKey to resultToJson(slice.result[it]) }
            )
        }
        // Sends nothing if Health Connect returned no slices.
        if (buckets.isNotEmpty()) api.pushAggregations(HealthConnectAggregationsPush(buckets))
    }

    private companion object {
        const val TAG = "HealthConnectDataPusher"
    }
}
