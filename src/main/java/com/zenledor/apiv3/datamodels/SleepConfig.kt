package com.zenledor.apiv3.datamodels

/**
 * What a sleep request includes: the metrics of each sleep record.
 */
data class SleepConfig(
    val includeMetricTypes: Set<MetricType>? = null,
)
