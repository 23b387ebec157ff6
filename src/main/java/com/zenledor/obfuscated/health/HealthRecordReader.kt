package com.zenledor.obfuscated.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.network.request.ActivitiesStreamRawData
import com.zenledor.network.request.ActivitiesSummaryRawData
import com.zenledor.network.request.BodyRawData
import com.zenledor.network.request.BreathingRawData
import com.zenledor.network.request.CaloriesRawData
import com.zenledor.network.request.DistanceRawData
import com.zenledor.network.request.GlucoseRawData
import com.zenledor.network.request.HeartRateRawData
import com.zenledor.network.request.OxygenSaturationRawData
import com.zenledor.network.request.SleepRawData
import com.zenledor.network.request.StepsIntradayRawData
import com.zenledor.network.request.StepsRawData
import com.zenledor.obfuscated.logger.Logger
import com.zenledor.obfuscated.time.TimeRange

internal class HealthRecordReader(
    private val context: Context,
    val logger: Logger?
) {
    val healthConnectClient: HealthConnectClient by lazy { HealthConnectClient.getOrCreate(context) }

    val body: Set<String> = emptySet()
    val activityStream: Set<String> = emptySet()
    val dailySummary: Set<String> = emptySet()

    val availability: HealthConnectAvailability
        get() = TODO()

    suspend fun loadGrantedPermissions(): Unit = TODO()
    suspend fun checkPermissionsGranted(permissions: Set<String>): Boolean = TODO()

    suspend fun readStepsRecords(ranges: List<TimeRange>): List<StepsRawData> = TODO()
    suspend fun readIntradaySteps(ranges: List<TimeRange>): List<StepsIntradayRawData> = TODO()
    suspend fun readSleepSessions(range: TimeRange): List<SleepRawData> = TODO()
    suspend fun readOxygenSaturationRecords(ranges: List<TimeRange>): List<OxygenSaturationRawData> = TODO()
    suspend fun readHeartRates(ranges: List<TimeRange>): List<HeartRateRawData> = TODO()
    suspend fun readGlucoseDays(ranges: List<TimeRange>): List<GlucoseRawData> = TODO()
    suspend fun readDistanceRecords(ranges: List<TimeRange>): List<DistanceRawData> = TODO()
    suspend fun readCalories(ranges: List<TimeRange>): List<CaloriesRawData> = TODO()
    suspend fun readBreathing(ranges: List<TimeRange>): List<BreathingRawData> = TODO()
    suspend fun readBodyRawData(ranges: List<TimeRange>): List<BodyRawData> = TODO()
    suspend fun readActivitiesSummaries(ranges: List<TimeRange>): List<ActivitiesSummaryRawData> = TODO()
    suspend fun readActivitiesStream(ranges: List<TimeRange>): List<ActivitiesStreamRawData> = TODO()
}
