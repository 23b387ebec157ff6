/*
 * Lists which MetricType values each kind of request accepts, covering records, activities, sleep
 * and person requests, and parses raw strings into MetricType.
 */
package com.zenledor.apiv3.datamodels.utils

import com.zenledor.apiv3.datamodels.MetricType
import com.zenledor.apiv3.datamodels.MetricType.*

class MetricTypeUtils {
    companion object {

        /**
         * Records requests cover activity totals plus person and vital measurements; HEIGHT and
         * WEIGHT also appear in the person set.
         */
        val availableForRecordsRequest: Set<MetricType> = setOf(
            // Activities
            STEPS_TOTAL,
            CALORIES_BURNED_ACTIVE,
            CALORIES_BURNED_BASAL,
            CALORIES_BURNED,
            DISTANCE_TOTAL,
            DISTANCE_WALKING,
            DISTANCE_CYCLING,
            DISTANCE_RUNNING,
            // Person
            HEIGHT,
            WEIGHT,
            VO2MAX,
            HRV_RMSSD,
            HRV_SDNN,
            HEARTRATE_RESTING,
            SPO2,
            SPO2MIN,
            SPO2MAX,
            BODY_TEMPERATURE,
            SKIN_TEMPERATURE,
        )

        /**
         * Activities accept the widest set, adding heart rate, elevation, speed, location and min
         * or max variants on top of the general totals.
         */
        val availableForActivitiesRequest: Set<MetricType> = setOf(
            // General
            STEPS_TOTAL,
            CALORIES_BURNED_ACTIVE,
            CALORIES_BURNED_BASAL,
            CALORIES_BURNED,
            DISTANCE_TOTAL,
            DISTANCE_WALKING,
            DISTANCE_CYCLING,
            DISTANCE_RUNNING,
            // HR
            HEARTRATE_MAX,
            HEARTRATE_MIN,
            HEARTRATE,
            HEARTRATE_RESTING,
            HRV_RMSSD,
            HRV_SDNN,
            // Elevation
            ELEVATION_MAX,
            ELEVATION_MIN,
            ELEVATION_GAIN,
            ELEVATION_LOSS,
            ASCENT,
            DESCENT,
            FLOORS_CLIMBED,
            // Speed
            SPEED,
            SPEED_MAX,
            SPEED_MIN,
            // Air temperature
            AIR_TEMPERATURE_MAX,
            AIR_TEMPERATURE_MIN,
            SPO2MAX,
            SPO2MIN,
            // Location
            LONGITUDE,
            LATITUDE,
            ELEVATION,
            DURATION_ACTIVE,
            SWIMMING_DISTANCE_PER_STROKE,
            VO2MAX,
        )

        /**
         * Sleep requests take only heart, oxygen saturation and breathing metrics, with no totals
         * such as steps or calories.
         */
        val availableForSleepRequest: Set<MetricType> = setOf(
            // Heart
            HEARTRATE,
            HEARTRATE_MIN,
            HEARTRATE_MAX,
            HRV_RMSSD,
            HRV_SDNN,
            SPO2MAX,
            SPO2MIN,
            SLEEP_BREATHING_RATE,
            SLEEP_BREATHING_RATE_MIN,
            SLEEP_BREATHING_RATE_MAX,
        )

        /**
         * Person requests carry profile attributes such as GENDER and TIMEZONE that no other set
         * includes.
         */
        val availableForPersonRequest: Set<MetricType> = setOf(
            // Person
            HEIGHT,
            WEIGHT,
            GENDER,
            BIRTH_DATE,
            BIRTH_YEAR,
            TIMEZONE,
        )

        /**
         * Scans all entries for the first exact, case-sensitive match; unrecognised strings map to
         * UNKNOWN rather than null, unlike ActivityAdditionalDataUtils.
         */
        fun fromValue(value: String): MetricType {
            for (entry in MetricType.values()) {
                if (entry.value == value) {
                    return entry
                }
            }

            return UNKNOWN
        }
    }
}
