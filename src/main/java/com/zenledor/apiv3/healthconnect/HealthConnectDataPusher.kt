package com.zenledor.apiv3.healthconnect

import com.zenledor.apiv3.datamodels.ActivityConfig
import com.zenledor.apiv3.datamodels.MetricType
import com.zenledor.apiv3.datamodels.SleepConfig
import com.zenledor.apiv3.datamodels.StatisticsType
import com.zenledor.apiv3.network.ZenleDorV3
import java.time.Instant

/**
 * Pushes the Health Connect data of a v3 request to the API before the API is queried.
 */
internal class HealthConnectDataPusher(
    private val api: ZenleDorV3,
    private val manager: HealthConnectManagerV3
) {
    suspend fun pushSamplesAndAggregationsForStatisticsFromHealthConnectToSpike(types: Set<StatisticsType>, from: Instant, to: Instant): Unit = TODO()

    suspend fun pushSamplesAndAggregationsForRecordsFromHealthConnectToSpike(types: Set<MetricType>, from: Instant, to: Instant): Unit = TODO()

    suspend fun pushActivitiesFromHealthConnectToSpike(config: ActivityConfig, from: Instant, to: Instant): Unit = TODO()

    suspend fun pushSleepFromHealthConnectToSpike(config: SleepConfig, from: Instant, to: Instant): Unit = TODO()

    suspend fun pushDatelessSamplesFromHealthConnectToSpike(types: Set<MetricType>): Unit = TODO()
}
