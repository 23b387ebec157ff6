/*
 * Bundles one date's body measurements into a single Moshi-mapped record that implements
 * RawHealthData. Each measurement field defaults to an instance built with no arguments, so a
 * record can be created with only a date, or with nothing at all.
 */
package com.zenledor.network.request

import com.zenledor.SpikeRawDataType
import com.squareup.moshi.Json

internal data class BodyRawData(
    @Json(name = "date") val date: String = "",
    @Json(name = "weight") val weight: Weight = Weight(),
    @Json(name = "height") val height: Height = Height(),
    @Json(name = "bmi") val bmi: BMI = BMI(),
    @Json(name = "bodyFatPercentage") val bodyFatPercentage: BodyFatPercentage = BodyFatPercentage(),
    @Json(name = "boneMass") val boneMass: BoneMass = BoneMass(),
    @Json(name = "muscleMass") val muscleMass: MuscleMass = MuscleMass(),
    @Json(name = "waterPercentage") val waterPercentage: WaterPercentage = WaterPercentage(),
    @Json(name = "skinTemperature") val skinTemperature: SkinTemperature = SkinTemperature(),
    @Json(name = "coreTemperature") val coreTemperature: CoreTemperature = CoreTemperature(),
    @Json(name = "bloodPressure") val bloodPressure: BloodPressure = BloodPressure()
): RawHealthData {
    /**
     * Always BODY; it is declared outside the constructor, so callers cannot pass a different
     * type.
     */
    override val type: SpikeRawDataType = SpikeRawDataType.BODY
}
