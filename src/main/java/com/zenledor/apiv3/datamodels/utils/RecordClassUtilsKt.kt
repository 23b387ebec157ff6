package com.zenledor.apiv3.datamodels.utils

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalBodyTemperatureRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import kotlin.reflect.KClass

/*
 * Readable names of Health Connect record classes, which stay correct even when class names are obfuscated.
 */
val recordNameMap = mapOf<KClass<out Record>, String>(
    StepsRecord::class to "StepsRecord",
    ActiveCaloriesBurnedRecord::class to "ActiveCaloriesBurnedRecord",
    BasalMetabolicRateRecord::class to "BasalMetabolicRateRecord",
    DistanceRecord::class to "DistanceRecord",
    ElevationGainedRecord::class to "ElevationGainedRecord",
    ExerciseSessionRecord::class to "ExerciseSessionRecord",
    FloorsClimbedRecord::class to "FloorsClimbedRecord",
    HeartRateRecord::class to "HeartRateRecord",
    NutritionRecord::class to "NutritionRecord",
    OxygenSaturationRecord::class to "OxygenSaturationRecord",
    RestingHeartRateRecord::class to "RestingHeartRateRecord",
    HeartRateVariabilityRmssdRecord::class to "HeartRateVariabilityRmssdRecord",
    SleepSessionRecord::class to "SleepSessionRecord",
    SpeedRecord::class to "SpeedRecord",
    TotalCaloriesBurnedRecord::class to "TotalCaloriesBurnedRecord",
    BloodPressureRecord::class to "BloodPressureRecord",
    BodyTemperatureRecord::class to "BodyTemperatureRecord",
    HydrationRecord::class to "HydrationRecord",
    RespiratoryRateRecord::class to "RespiratoryRateRecord",
    Vo2MaxRecord::class to "Vo2MaxRecord",
    WeightRecord::class to "WeightRecord",
    HeightRecord::class to "HeightRecord",

    BasalBodyTemperatureRecord::class to "BasalBodyTemperatureRecord",

    SkinTemperatureRecord::class to "SkinTemperatureRecord",
)

/**
 * Returns a non-null name for any Record subclass. The lookup is exact by KClass, so a subclass of
 * a listed record is not matched and goes to the fallbacks.
 */
fun KClass<out Record>.obfuscationSafeName(): String {
    // The name is resolved in this order: the map, then simpleName, then qualifiedName, then the
    // literal "UnknownRecord". For example, StepsRecord::class returns "StepsRecord" from the map.
    // An unlisted class returns whatever reflection reports. An anonymous class has a null
    // simpleName and a null qualifiedName in Kotlin, so it reaches "UnknownRecord".
    return recordNameMap[this] ?: this.simpleName ?: this.qualifiedName ?: "UnknownRecord"
}
