package com.zenledor.apiv3.datamodels

/**
 * What background delivery pushes on each run.
 */
data class BackgroundDeliveryConfig(
    val statistics: Set<StatisticsType>?,
    val records: Set<MetricType>?,
    val activities: Set<ActivityConfig>?,
    val sleep: Set<SleepConfig>?,
)
