/*
 * Lists the statistics a v3 query can name, each paired with a lowercase snake_case wire name that
 * matches its constant.
 */
package com.zenledor.apiv3.datamodels

/**
 * A statistic of the v3 API; value is its wire name, which StatisticsTypeUtils.fromValue reads.
 */
enum class StatisticsType(val value: String) {
    CALORIES_BURNED_ACTIVE("calories_burned_active"),
    CALORIES_BURNED_BASAL("calories_burned_basal"),
    CALORIES_BURNED_TOTAL("calories_burned_total"),
    DISTANCE_CYCLING("distance_cycling"),
    DISTANCE_RUNNING("distance_running"),
    DISTANCE_TOTAL("distance_total"),
    DISTANCE_WALKING("distance_walking"),
    /**
     * The wire name is heartrate, with no underscore, like the constant; a new entry's value must
     * match the API's spelling exactly, because values are mapped back by string.
     */
    HEARTRATE("heartrate"),
    HEARTRATE_MAX("heartrate_max"),
    HEARTRATE_MIN("heartrate_min"),
    HEARTRATE_RESTING("heartrate_resting"),
    SLEEP_DURATION_TOTAL("sleep_duration_total"),
    SLEEP_SCORE("sleep_score"),
    STEPS("steps"),
    UNKNOWN("unknown"),
}
