/*
 * Serializes a Health Connect NutritionRecord for Moshi by flattening it into a map from field
 * names to values. Metadata, times, zone offsets, name and meal type pass through as the record
 * holds them. Each nutrient becomes a plain number: masses in grams and energies in joules. Moshi
 * then writes that map out as JSON.
 */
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
     * The safe calls keep absent nutrients as null entries rather than dropping their keys. For
     * example, 0.5 g of iron is stored as 0.5 under iron, while a record with no caffeine maps
     * caffeine to null.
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
        "biotin" to record.biotin?.inGrams,
        "caffeine" to record.caffeine?.inGrams,
        "calcium" to record.calcium?.inGrams,
        "energy" to record.energy?.inJoules,
        "energyFromFat" to record.energyFromFat?.inJoules,
        "chloride" to record.chloride?.inGrams,
        "cholesterol" to record.cholesterol?.inGrams,
        "chromium" to record.chromium?.inGrams,
        "copper" to record.copper?.inGrams,
        "dietaryFiber" to record.dietaryFiber?.inGrams,
        "folate" to record.folate?.inGrams,
        "folicAcid" to record.folicAcid?.inGrams,
        "iodine" to record.iodine?.inGrams,
        "iron" to record.iron?.inGrams,
        "manganese" to record.manganese?.inGrams,
        "molybdenum" to record.molybdenum?.inGrams,
        "monounsaturatedFat" to record.monounsaturatedFat?.inGrams,
        "niacin" to record.niacin?.inGrams,
        "pantothenicAcid" to record.pantothenicAcid?.inGrams,
        "phosphorus" to record.phosphorus?.inGrams,
        "polyunsaturatedFat" to record.polyunsaturatedFat?.inGrams,
        "potassium" to record.potassium?.inGrams,
        "protein" to record.protein?.inGrams,
        "riboflavin" to record.riboflavin?.inGrams,
        "saturatedFat" to record.saturatedFat?.inGrams,
        "selenium" to record.selenium?.inGrams,
        "sodium" to record.sodium?.inGrams,
        "sugar" to record.sugar?.inGrams,
        "thiamin" to record.thiamin?.inGrams,
        "totalCarbohydrate" to record.totalCarbohydrate?.inGrams,
        "totalFat" to record.totalFat?.inGrams,
        "transFat" to record.transFat?.inGrams,
        "unsaturatedFat" to record.unsaturatedFat?.inGrams,
        "vitaminA" to record.vitaminA?.inGrams,
        "vitaminB12" to record.vitaminB12?.inGrams,
        "vitaminB6" to record.vitaminB6?.inGrams,
        "vitaminC" to record.vitaminC?.inGrams,
        "vitaminD" to record.vitaminD?.inGrams,
        "vitaminE" to record.vitaminE?.inGrams,
        "vitaminK" to record.vitaminK?.inGrams,
        "zinc" to record.zinc?.inGrams
    )
}
