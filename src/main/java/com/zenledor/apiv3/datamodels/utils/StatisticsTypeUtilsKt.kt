package com.zenledor.apiv3.datamodels.utils

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import com.zenledor.apiv3.datamodels.StatisticsType
import kotlin.reflect.KClass

/**
 * Returns set of HealthConnect [AggregateMetric] that should be used for given [StatisticsType]
 *
 * @see [healthConnectRecordTypes]
 */
fun StatisticsType.healthConnectAggregationMetrics(): Set<AggregateMetric<*>> = when (this) {
    // This when has no else branch, so a new StatisticsType fails compilation until it is handled
    // here. An empty set means no aggregate metric is requested.
    StatisticsType.UNKNOWN ->
        emptySet()
    StatisticsType.STEPS ->
        setOf(StepsRecord.COUNT_TOTAL)
    StatisticsType.DISTANCE_TOTAL ->
        setOf(DistanceRecord.DISTANCE_TOTAL)
    // The per-activity distance types have neither an aggregate metric here nor a record type in
    // healthConnectRecordTypes.
    StatisticsType.DISTANCE_WALKING ->
        emptySet()
    StatisticsType.DISTANCE_CYCLING ->
        emptySet()
    StatisticsType.DISTANCE_RUNNING ->
        emptySet()

    StatisticsType.CALORIES_BURNED_ACTIVE ->
        setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
    StatisticsType.CALORIES_BURNED_BASAL ->
        setOf(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)
    StatisticsType.CALORIES_BURNED_TOTAL ->
        setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL)

    // The sleep types request no aggregate metric, yet healthConnectRecordTypes ties them to
    // SleepSessionRecord.
    StatisticsType.SLEEP_SCORE ->
        emptySet()
    StatisticsType.SLEEP_DURATION_TOTAL ->
        emptySet()

    StatisticsType.HEARTRATE ->
        emptySet()
    StatisticsType.HEARTRATE_MAX ->
        emptySet()
    StatisticsType.HEARTRATE_MIN ->
        emptySet()
    // Resting heart rate requests min, max and average together as three separate metrics.
    StatisticsType.HEARTRATE_RESTING ->
        setOf(RestingHeartRateRecord.BPM_MIN, RestingHeartRateRecord.BPM_MAX, RestingHeartRateRecord.BPM_AVG)
}

/**
 * For some of requested HC records there is normal, and enhanced version.
 *
 * For example: [StatisticsType.STEPS] can use [StepsRecord] or [ExerciseSessionRecord].
 *
 * Enhanced records are only requested in addition to the normal ones when enhanced HealthConnect
 * permissions are granted.
 */
fun StatisticsType.healthConnectEnhancedRecordTypes(): Set<KClass<out Record>> = when (this) {
    // Unlike the other two mappings, this one uses an else branch. A newly added type silently
    // gets no enhanced records.
    StatisticsType.STEPS -> setOf(ExerciseSessionRecord::class)
    StatisticsType.DISTANCE_TOTAL -> setOf(ExerciseSessionRecord::class)

    StatisticsType.CALORIES_BURNED_ACTIVE -> setOf(ExerciseSessionRecord::class)
    StatisticsType.CALORIES_BURNED_TOTAL -> setOf(ExerciseSessionRecord::class)
    else -> emptySet()
}

/**
 * Set of HealthConnect [Record] that given [StatisticsType] is tied to.
 *
 * @see [healthConnectAggregationMetrics]
 */
fun StatisticsType.healthConnectRecordTypes(): Set<KClass<out Record>> {
    // This is exhaustive, like healthConnectAggregationMetrics. Keep the two in step per type,
    // e.g. STEPS pairs StepsRecord with StepsRecord.COUNT_TOTAL.
    return when (this) {
        StatisticsType.UNKNOWN ->
            emptySet()
        StatisticsType.STEPS ->
            setOf(StepsRecord::class)
        StatisticsType.DISTANCE_TOTAL ->
            setOf(DistanceRecord::class)
        StatisticsType.DISTANCE_WALKING ->
            emptySet()
        StatisticsType.DISTANCE_CYCLING ->
            emptySet()
        StatisticsType.DISTANCE_RUNNING ->
            emptySet()

        StatisticsType.CALORIES_BURNED_ACTIVE ->
            setOf(ActiveCaloriesBurnedRecord::class)
        StatisticsType.CALORIES_BURNED_BASAL ->
            setOf(BasalMetabolicRateRecord::class)
        StatisticsType.CALORIES_BURNED_TOTAL ->
            setOf(TotalCaloriesBurnedRecord::class)

        StatisticsType.SLEEP_SCORE ->
            setOf(SleepSessionRecord::class)
        StatisticsType.SLEEP_DURATION_TOTAL ->
            setOf(SleepSessionRecord::class)

        StatisticsType.HEARTRATE ->
            emptySet()
        StatisticsType.HEARTRATE_MAX ->
            emptySet()
        StatisticsType.HEARTRATE_MIN ->
            emptySet()
        StatisticsType.HEARTRATE_RESTING ->
            setOf(RestingHeartRateRecord::class)
    }
}

/**
 * Aggregated set of HealthConnect [AggregateMetric] that should be used for given collection of stats
 *
 * @see [healthConnectAggregationMetrics]
 */
fun Set<StatisticsType>.healthConnectAggregationMetrics(): Set<AggregateMetric<*>> =
    map(StatisticsType::healthConnectAggregationMetrics)
        .flatten()
        .distinct()
        .toSet()
/**
 * Aggregated set of HealthConnect [Record] subclasses related to given collection of stats
 *
 * @see [healthConnectRecordTypes]
 *
 * @param enhancedPermissionGranted - is enhanced health connect permissions granted
 */
fun Set<StatisticsType>.healthConnectRecordTypes(enhancedPermissionGranted: Boolean): Set<KClass<out Record>> =
    asSequence().map {
        // The whole if expression is the right operand of the plus. For {STEPS, DISTANCE_TOTAL}
        // with permission, this yields StepsRecord, DistanceRecord and ExerciseSessionRecord once.
        // Without permission it yields only the first two.
        it.healthConnectRecordTypes() + if (enhancedPermissionGranted) {
            // add enhanced records only if enhanced HealthConnect permission granted
            it.healthConnectEnhancedRecordTypes()
        } else {
            // only regular
            emptySet()
        }
    }.flatten()
        .distinct()
        .toSet()
