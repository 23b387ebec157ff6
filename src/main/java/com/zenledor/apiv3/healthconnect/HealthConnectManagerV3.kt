package com.zenledor.apiv3.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.zenledor.apiv3.datamodels.utils.obfuscationSafeName
import com.zenledor.apiv3.other.LogV3
import java.time.Instant
import kotlin.reflect.KClass

/**
 * This class is responsible for managing the data read requests to Health Connect.
 */
internal class HealthConnectManagerV3(
    private val context: Context
) {
    /**
     * Created on first use, so building this manager does not contact Health Connect.
     */
    public val healthConnectClient: HealthConnectClient by lazy {
        HealthConnectClient.getOrCreate(context)
    }

    /**
     * While this is null, skin temperature reads are treated as unavailable and return an empty
     * list.
     */
    public var healthConnectPermissionManager: HealthConnectPermissionManager? = null

    /**
     * Fetches all records that are aggregated by a given duration. The records are aggregated
     * in 1-hour intervals.
     *
     * @param filter The filter for the aggregation queries.
     * @return A list of `AggregationResultGroupedByDuration` objects containing the results of the queries.
     */
    public suspend fun fetchAggregations(
        filter: HealthConnectAggregationFilter
    ): List<AggregationResultGroupedByDuration> {
        // Returns one result per one-hour slice over the range widened to full hours by the
        // filter.
        val request = AggregateGroupByDurationRequest(
            metrics = filter.aggregateMetrics,
            timeRangeFilter = filter.timeRangeFilter,
            timeRangeSlicer = filter.slicingDuration
        )
        return healthConnectClient.aggregateGroupByDuration(request)
    }

    /**
     * Fetches the latest records of a given type.
     * @param type The type of records to fetch.
     * @return A list of `Record` objects containing the latest records.
     */
    public suspend fun fetchLatestRecords(type: KClass<out Record>): List<Record> {
        // The check uses `!= true`, so a missing permission manager counts the same as an
        // unavailable feature.
        if (type == SkinTemperatureRecord::class &&
            healthConnectPermissionManager?.isFeatureAvailable(
                HealthConnectFeature.FEATURE_SKIN_TEMPERATURE
            ) != true
        ) {
            LogV3.w(
                "HealthConnectManager",
                "Record type ${type.obfuscationSafeName()} is not available " +
                        "in current Health Connect version. Skipping."
            )
            return emptyList()
        }

        val records = mutableListOf<Record>()
        val now = Instant.now()
        // Only records before the current moment are considered. Newest first with a page size of
        // 1 and a single page read means at most one record is returned.
        val timeRangeFilter = TimeRangeFilter.before(now)
        val request = ReadRecordsRequest(
            recordType = type,
            timeRangeFilter = timeRangeFilter,
            ascendingOrder = false,
            pageSize = 1
        )
        val response = healthConnectClient.readRecords(request)
        records.addAll(response.records)
        LogV3.d(
            "HealthConnectManager",
            "Read ${response.records.size} records of type ${type.obfuscationSafeName()}."
        )
        return records
    }

    /**
     * Fetches all records of a given type.
     *
     * @param filter The filter for the records to fetch.
     * @return A list of `Record` objects containing the fetched records.
     */
    public suspend fun fetchRecords(
        filter: HealthConnectRecordFilter
    ): List<Record> {
        val records = mutableListOf<Record>()
        var pageToken: String? = null

        if (filter.type == SkinTemperatureRecord::class &&
            healthConnectPermissionManager?.isFeatureAvailable(
                HealthConnectFeature.FEATURE_SKIN_TEMPERATURE
            ) != true
        ) {
            LogV3.w(
                "HealthConnectManager",
                "Record type ${filter.type.obfuscationSafeName()} is not " +
                        "available in current Health Connect version. Skipping."
            )
            return emptyList()
        }

        // Every request after the first carries the token from the previous response. The loop
        // ends when the token is null or empty.
        do {
            val request = ReadRecordsRequest(
                recordType = filter.type,
                timeRangeFilter = TimeRangeFilter.between(filter.start, filter.end),
                dataOriginFilter = filter.dataOrigin?.let { setOf(it) } ?: setOf(),
                pageToken = pageToken
            )
            val response = healthConnectClient.readRecords(request)
            records.addAll(response.records)
            pageToken = response.pageToken

            LogV3.d(
                "HealthConnectManager",
                "Read ${response.records.size} records of type " +
                        "${filter.type.obfuscationSafeName()}. Next page token: $pageToken."
            )
        } while (!pageToken.isNullOrEmpty())

        return records
    }

    public companion object
}
