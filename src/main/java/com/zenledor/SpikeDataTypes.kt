/*
 * Builds each data-type model object once, when SpikeDataTypes is first touched, and keeps it for
 * the life of the process, so every caller that reads a field gets the same shared instance.
 */
package com.zenledor

import com.zenledor.model.SpikeActivitiesStreamDataType
import com.zenledor.model.SpikeActivitiesSummaryDataType
import com.zenledor.model.SpikeBodyDataType
import com.zenledor.model.SpikeBreathingDataType
import com.zenledor.model.SpikeCaloriesDataType
import com.zenledor.model.SpikeDistanceDataType
import com.zenledor.model.SpikeGlucoseDataType
import com.zenledor.model.SpikeHeartRateDataType
import com.zenledor.model.SpikeOxygenSaturationDataType
import com.zenledor.model.SpikeSleepDataType
import com.zenledor.model.SpikeStepsDataType
import com.zenledor.model.SpikeStepsIntradayDataType

/**
 * The data types that extractData and extractAndPostData take, one instance each.
 */
object SpikeDataTypes {
    @JvmField val ACTIVITIES_STREAM = SpikeActivitiesStreamDataType()
    @JvmField val ACTIVITIES_SUMMARY = SpikeActivitiesSummaryDataType()
    @JvmField val BODY = SpikeBodyDataType()
    @JvmField val BREATHING = SpikeBreathingDataType()
    @JvmField val CALORIES = SpikeCaloriesDataType()
    @JvmField val DISTANCE = SpikeDistanceDataType()
    @JvmField val GLUCOSE = SpikeGlucoseDataType()
    @JvmField val HEART_RATE = SpikeHeartRateDataType()
    @JvmField val OXYGEN_SATURATION = SpikeOxygenSaturationDataType()
    @JvmField val SLEEP = SpikeSleepDataType()
    @JvmField val STEPS = SpikeStepsDataType()
    @JvmField val STEPS_INTRADAY = SpikeStepsIntradayDataType()
}
