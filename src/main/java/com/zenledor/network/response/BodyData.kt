package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Spike API body data object response
 */
@JsonClass(generateAdapter = true)
internal data class BodyData(
    @Json(name = "weight_kg")
    val weightKg : WeightData?,

    @Json(name = "height_cm")
    val heightCm : HeightData?,

    @Json(name = "BMI")
    val bmi : BMIData?,

    @Json(name = "bodyfat_percentage")
    val bodyFatPercentage : BodyFatPercentageData?,

    @Json(name = "bone_mass_g")
    val boneMassG : BoneMassData?,

    @Json(name = "muscle_mass_g")
    val muscleMassG : MuscleMassData?,

    @Json(name = "water_percentage")
    val waterPercentage : WaterPercentageData?
)
