/*
 * Lists processed data categories, each tied to a snake_case typeName that equals its constant
 * name in lower case.
 */
package com.zenledor

enum class SpikeProcessedDataType(val typeName: String) {
    ACTIVITIES_STREAM("activities_stream"),
    ACTIVITIES_SUMMARY("activities_summary"),
    BREATHING("breathing"),
    CALORIES("calories"),
    DISTANCE("distance"),
    GLUCOSE("glucose"),
    HEART("heart"),
    OXYGEN_SATURATION("oxygen_saturation"),
    SLEEP("sleep"),
    STEPS("steps"),
    BODY("body"),
    STEPS_INTRADAY("steps_intraday");
}
