/*
 * Maps each MetricType to the Health Connect record classes and aggregate metrics used to read it,
 * and checks whether metric types belong to the sets that MetricTypeUtils allows for each request
 * kind. The per-value functions are plain lookups. The Set overloads run each element through
 * those lookups and merge the results into one set without duplicates. Record types come in two
 * layers: the base mapping, and an extra layer that adds ExerciseSessionRecord for a few totals,
 * which the Set overload joins only when asked. An empty set marks a metric with no Health Connect
 * counterpart in that mapping, and it adds nothing to the merged results.
 */
package com.zenledor.apiv3.datamodels.utils

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord

import com.zenledor.apiv3.datamodels.MetricType

import kotlin.reflect.KClass

/**
 * True only when MetricTypeUtils.availableForActivitiesRequest holds this value; the records,
 * sleep and person properties below follow the same pattern against their own sets.
 */
val MetricType.isAvailableForActivitiesRequest
    get() = MetricTypeUtils.availableForActivitiesRequest.contains(this)

/**
 * Uses Kotlin's all, so an empty set returns true and the check stops at the first metric type
 * that is not allowed; the same holds for the other areAll functions in this file.
 */
fun Set<MetricType>.areAllAvailableForActivitiesRequest(): Boolean = all { metricType ->
    metricType.isAvailableForActivitiesRequest
}

val MetricType.isAvailableForRecordsRequest
    get() = MetricTypeUtils.availableForRecordsRequest.contains(this)

fun Set<MetricType>.areAllAvailableForRecordsRequest(): Boolean = all { metricType ->
    metricType.isAvailableForRecordsRequest
}

val MetricType.isAvailableForSleepRequest
    get() = MetricTypeUtils.availableForSleepRequest.contains(this)

fun Set<MetricType>.areAllAvailableForSleepRequest(): Boolean = all { metricType ->
    metricType.isAvailableForSleepRequest
}

val MetricType.isAvailableForPersonRequest
    get() = MetricTypeUtils.availableForPersonRequest.contains(this)

fun Set<MetricType>.areAllAvailableForPersonRequest(): Boolean = all { metricType ->
    metricType.isAvailableForPersonRequest
}

/**
 * Base lookup from a metric type to the record classes that hold its data. The when has no else
 * branch, so adding a MetricType value stops compilation here until it is mapped.
 */
fun MetricType.healthConnectRecordTypes(): Set<KClass<out Record>> = when (this) {
    MetricType.VO2MAX -> setOf(Vo2MaxRecord::class)
    MetricType.ELEVATION -> setOf()
    MetricType.LATITUDE -> setOf()
    MetricType.LONGITUDE -> setOf()
    MetricType.ELEVATION_GAIN -> setOf(ElevationGainedRecord::class)
    // Loss, minimum and maximum elevation read the same ElevationGainedRecord class as the gain,
    // though only the gain has an aggregate metric in healthConnectAggregationMetrics.
    MetricType.ELEVATION_LOSS -> setOf(ElevationGainedRecord::class)
    MetricType.ELEVATION_MIN -> setOf(ElevationGainedRecord::class)
    MetricType.ELEVATION_MAX -> setOf(ElevationGainedRecord::class)
    MetricType.SPEED_MAX -> setOf(SpeedRecord::class)
    MetricType.SPEED -> setOf(SpeedRecord::class)
    MetricType.SPEED_MIN -> setOf(SpeedRecord::class)
    MetricType.FLOORS_CLIMBED -> setOf(FloorsClimbedRecord::class)
    MetricType.DURATION_ACTIVE -> setOf()
    MetricType.HEARTRATE -> setOf(HeartRateRecord::class)
    MetricType.HEARTRATE_MIN -> setOf(HeartRateRecord::class)
    MetricType.HEARTRATE_MAX -> setOf(HeartRateRecord::class)
    MetricType.HEARTRATE_RESTING -> setOf(RestingHeartRateRecord::class)
    MetricType.HRV_RMSSD -> setOf(HeartRateVariabilityRmssdRecord::class)
    MetricType.HRV_SDNN -> setOf()
    MetricType.CALORIES_BURNED -> setOf(TotalCaloriesBurnedRecord::class)
    MetricType.CALORIES_BURNED_BASAL -> setOf(BasalMetabolicRateRecord::class)
    MetricType.CALORIES_BURNED_ACTIVE -> setOf(ActiveCaloriesBurnedRecord::class)
    MetricType.CALORIES_INTAKE -> setOf(NutritionRecord::class)
    MetricType.DISTANCE_TOTAL -> setOf(DistanceRecord::class)
    MetricType.DISTANCE_CYCLING -> setOf()
    MetricType.DISTANCE_WALKING -> setOf()
    MetricType.DISTANCE_RUNNING -> setOf()
    MetricType.DISTANCE_WHEELCHAIR -> setOf()
    MetricType.DISTANCE_SWIMMING -> setOf()
    MetricType.ASCENT -> setOf()
    MetricType.DESCENT -> setOf()
    MetricType.STEPS_TOTAL -> setOf(StepsRecord::class)
    MetricType.SWIMMING_LENGTHS -> setOf()
    MetricType.SWIMMING_DISTANCE_PER_STROKE -> setOf()
    MetricType.SPO2 -> setOf(OxygenSaturationRecord::class)
    MetricType.SPO2MIN -> setOf(OxygenSaturationRecord::class)
    MetricType.SPO2MAX -> setOf(OxygenSaturationRecord::class)
    MetricType.AIR_TEMPERATURE_MIN -> setOf()
    MetricType.AIR_TEMPERATURE_MAX -> setOf()
    // The three breathing-rate variants share RespiratoryRateRecord, and none of them gets an
    // aggregate metric in healthConnectAggregationMetrics.
    MetricType.SLEEP_BREATHING_RATE -> setOf(RespiratoryRateRecord::class)
    MetricType.SLEEP_BREATHING_RATE_MAX -> setOf(RespiratoryRateRecord::class)
    MetricType.SLEEP_BREATHING_RATE_MIN -> setOf(RespiratoryRateRecord::class)
    MetricType.HEIGHT -> setOf(HeightRecord::class)
    MetricType.WEIGHT -> setOf(WeightRecord::class)
    MetricType.BODY_TEMPERATURE -> setOf(BodyTemperatureRecord::class)
    MetricType.SKIN_TEMPERATURE -> setOf(SkinTemperatureRecord::class)
    MetricType.UNKNOWN -> setOf()
    MetricType.BIRTH_YEAR -> setOf()
    MetricType.BIRTH_DATE -> setOf()
    MetricType.TIMEZONE -> setOf()
    MetricType.GENDER -> setOf()
}

/**
 * Extra record classes, joined only when the Set overload is called with
 * includeEnhancedRecordTypes true: just STEPS_TOTAL, CALORIES_BURNED, CALORIES_BURNED_ACTIVE and
 * DISTANCE_TOTAL add ExerciseSessionRecord. Unlike the base lookup, this when has an else branch,
 * so a new MetricType value compiles and quietly gets an empty set here.
 */
fun MetricType.healthConnectEnhancedRecordTypes(): Set<KClass<out Record>> = when (this) {
    MetricType.STEPS_TOTAL -> setOf(
        ExerciseSessionRecord::class,
    )
    MetricType.CALORIES_BURNED -> setOf(
        ExerciseSessionRecord::class,
    )
    MetricType.CALORIES_BURNED_ACTIVE -> setOf(
        ExerciseSessionRecord::class,
    )
    MetricType.CALORIES_BURNED_BASAL -> setOf()
    MetricType.DISTANCE_WALKING -> setOf()
    MetricType.DISTANCE_CYCLING -> setOf()
    MetricType.DISTANCE_RUNNING -> setOf()
    MetricType.DISTANCE_TOTAL -> setOf(
        ExerciseSessionRecord::class,
    )
    // These listed values and the else branch both give an empty set, so the listing changes no
    // result.
    MetricType.HEARTRATE_RESTING,
    MetricType.HEARTRATE,
    MetricType.SPO2MAX,
    MetricType.SPO2MIN,
    MetricType.SPO2,
    MetricType.HEARTRATE_MAX,
    MetricType.HEARTRATE_MIN,
    MetricType.SWIMMING_LENGTHS,
    MetricType.DISTANCE_SWIMMING,
    MetricType.SWIMMING_DISTANCE_PER_STROKE,
    MetricType.DISTANCE_WHEELCHAIR,
    MetricType.FLOORS_CLIMBED,
    MetricType.SPEED,
    MetricType.SPEED_MAX,
    MetricType.SPEED_MIN,
    MetricType.ELEVATION,
    MetricType.LATITUDE,
    MetricType.LONGITUDE,
    MetricType.ELEVATION_GAIN,
    MetricType.ELEVATION_LOSS,
    MetricType.ELEVATION_MIN,
    MetricType.ELEVATION_MAX,
    MetricType.ASCENT,
    MetricType.DESCENT,
    MetricType.UNKNOWN -> setOf()
    else -> setOf()
}

/**
 * Merges the record classes of every metric in the set. Example: {HEARTRATE, HEARTRATE_MAX,
 * STEPS_TOTAL} yields HeartRateRecord twice and StepsRecord once, which collapses to two classes.
 * With includeEnhancedRecordTypes true, STEPS_TOTAL also adds ExerciseSessionRecord, giving three.
 * An empty input yields an empty set.
 */
fun Set<MetricType>.healthConnectRecordTypes(
    includeEnhancedRecordTypes: Boolean,
): Set<KClass<out Record>> =
    asSequence().map { metricType ->
        if (includeEnhancedRecordTypes) {
            // Plus on two sets forms their union, so a class found in both layers appears only
            // once before the final merge.
            metricType.healthConnectRecordTypes() + metricType.healthConnectEnhancedRecordTypes()
        } else {
            metricType.healthConnectRecordTypes()
        }
    }.flatten().distinct().toSet()

/**
 * Lookup from a metric type to the Health Connect aggregate metrics for it. Like the base record
 * lookup, it has no else branch, so each MetricType value must be listed for this to compile.
 */
fun MetricType.healthConnectAggregationMetrics(): Set<AggregateMetric<*>> = when (this) {
    MetricType.STEPS_TOTAL -> setOf(StepsRecord.COUNT_TOTAL)
    MetricType.CALORIES_BURNED -> setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL)
    MetricType.CALORIES_BURNED_ACTIVE -> setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
    MetricType.CALORIES_BURNED_BASAL -> setOf(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)
    MetricType.DISTANCE_WALKING -> setOf()
    MetricType.DISTANCE_CYCLING -> setOf()
    MetricType.DISTANCE_RUNNING -> setOf()
    MetricType.SPEED -> setOf(SpeedRecord.SPEED_AVG)
    MetricType.SPEED_MAX -> setOf(SpeedRecord.SPEED_MAX)
    MetricType.SPEED_MIN -> setOf(SpeedRecord.SPEED_MIN)
    MetricType.FLOORS_CLIMBED -> setOf(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL)
    MetricType.AIR_TEMPERATURE_MIN -> setOf()
    MetricType.AIR_TEMPERATURE_MAX -> setOf()
    MetricType.ELEVATION_GAIN -> setOf(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)
    MetricType.ELEVATION_LOSS -> setOf()
    MetricType.ELEVATION_MIN -> setOf()
    MetricType.ELEVATION_MAX -> setOf()
    MetricType.ASCENT -> setOf()
    MetricType.DESCENT -> setOf()
    // Resting heart rate is the only metric type mapped to several aggregates, requesting average,
    // minimum and maximum together. Plain HEARTRATE, HEARTRATE_MAX and HEARTRATE_MIN each request
    // one.
    MetricType.HEARTRATE_RESTING -> setOf(
            RestingHeartRateRecord.BPM_AVG,
            RestingHeartRateRecord.BPM_MIN,
            RestingHeartRateRecord.BPM_MAX
    )
    MetricType.HEARTRATE -> setOf(HeartRateRecord.BPM_AVG)
    MetricType.HEARTRATE_MAX -> setOf(HeartRateRecord.BPM_MAX)
    MetricType.HEARTRATE_MIN -> setOf(HeartRateRecord.BPM_MIN)
    MetricType.CALORIES_INTAKE -> setOf(NutritionRecord.ENERGY_TOTAL)
    MetricType.DISTANCE_TOTAL -> setOf(DistanceRecord.DISTANCE_TOTAL)
    MetricType.HRV_RMSSD -> setOf()
    // Every value listed here, including the SpO2 variants, VO2MAX and the body measurements, has
    // no aggregate metric and adds nothing to the merged set.
    MetricType.SPO2MAX,
    MetricType.SPO2MIN,
    MetricType.SPO2,
    MetricType.HRV_SDNN,
    MetricType.DISTANCE_SWIMMING,
    MetricType.DISTANCE_WHEELCHAIR,
    MetricType.SWIMMING_LENGTHS,
    MetricType.SWIMMING_DISTANCE_PER_STROKE,
    MetricType.TIMEZONE,
    MetricType.UNKNOWN,
    MetricType.VO2MAX,
    MetricType.ELEVATION,
    MetricType.LATITUDE,
    MetricType.DURATION_ACTIVE,
    MetricType.LONGITUDE,
    MetricType.SLEEP_BREATHING_RATE_MIN,
    MetricType.SLEEP_BREATHING_RATE_MAX,
    MetricType.SLEEP_BREATHING_RATE,
    MetricType.WEIGHT,
    MetricType.HEIGHT,
    MetricType.BODY_TEMPERATURE,
    MetricType.SKIN_TEMPERATURE,
    MetricType.GENDER,
    MetricType.BIRTH_YEAR,
    MetricType.BIRTH_DATE -> setOf()
}

/**
 * Union of the aggregate metrics of all metric types in the set. Example: {HEARTRATE,
 * HEARTRATE_RESTING, DISTANCE_WALKING} gives HeartRateRecord.BPM_AVG plus the three
 * RestingHeartRateRecord metrics, four in all. The two BPM_AVG constants belong to different
 * record classes, and DISTANCE_WALKING contributes none.
 */
fun Set<MetricType>.healthConnectAggregationMetrics(): Set<AggregateMetric<*>> =
    asSequence().map { metricType ->
        metricType.healthConnectAggregationMetrics()
    }.flatten().distinct().toSet()
