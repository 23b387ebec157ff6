package com.zenledor.apiv3.datamodels

/**
 * A tag of an activity record.
 */
enum class ActivityTag(val value: String) {
    UNKNOWN("unknown"),
    SLEEP("sleep"),
    WORKOUT("workout"),
}
