package com.zenledor.apiv3.moshiadapters.records

import androidx.health.connect.client.records.NutritionRecord
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class NutritionRecordAdapter {
    @FromJson
    fun fromJson(metadata: Map<String, Any>): NutritionRecord {
        TODO("Not implemented")
    }

    /**
     * Every key is always present: a nutrient the record lacks maps to null instead of being left
     * out. Mass nutrients go out as plain gram numbers and both energy fields as joules, with the
     * unit dropped, so readers must assume those units. Metadata, times, offsets, name and
     * mealType pass through unconverted.
     */
    @ToJson
    fun toJson(record: NutritionRecord): Map<String, Any?> = mapOf(
        "metadata" to record.metadata,
        "startTime" to record.startTime,
        "endTime" to record.endTime,
        "startZoneOffset" to record.startZoneOffset,
        "endZoneOffset" to record.endZoneOffset,
        "name" to record.name,
        "mealType" to record.mealType,
        "biotin" to record.biotin?.grams,
        "caffeine" to record.caffeine?.grams,
        "calcium" to record.calcium?.grams,
        "energy" to record.energy?.joules,
        "energyFromFat" to record.energyFromFat?.joules,
        "chloride" to record.chloride?.grams,
        "cholesterol" to record.cholesterol?.grams,
        "chromium" to record.chromium?.grams,
        "copper" to record.copper?.grams,
        "dietaryFiber" to record.dietaryFiber?.grams,
        "folate" to record.folate?.grams,
        "folicAcid" to record.folicAcid?.grams,
        "iodine" to record.iodine?.grams,
        "iron" to record.iron?.grams,
        "manganese" to record.manganese?.grams,
        "molybdenum" to record.molybdenum?.grams,
        "monounsaturatedFat" to record.monounsaturatedFat?.grams,
        "niacin" to record.niacin?.grams,
        "pantothenicAcid" to record.pantothenicAcid?.grams,
        "phosphorus" to record.phosphorus?.grams,
        "polyunsaturatedFat" to record.polyunsaturatedFat?.grams,
        "potassium" to record.potassium?.grams,
        "protein" to record.protein?.grams,
        "riboflavin" to record.riboflavin?.grams,
        "saturatedFat" to record.saturatedFat?.grams,
        "selenium" to record.selenium?.grams,
        "sodium" to record.sodium?.grams,
        "sugar" to record.sugar?.grams,
        "thiamin" to record.thiamin?.grams,
        "totalCarbohydrate" to record.totalCarbohydrate?.grams,
        "totalFat" to record.totalFat?.grams,
        "transFat" to record.transFat?.grams,
        "unsaturatedFat" to record.unsaturatedFat?.grams,
        "vitaminA" to record.vitaminA?.grams,
        "vitaminB12" to record.vitaminB12?.grams,
        "vitaminB6" to record.vitaminB6?.grams,
        "vitaminC" to record.vitaminC?.grams,
        "vitaminD" to record.vitaminD?.grams,
        "vitaminE" to record.vitaminE?.grams,
        "vitaminK" to record.vitaminK?.grams,
        "zinc" to record.zinc?.grams
    )
}
