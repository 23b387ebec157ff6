package com.zenledor.apiv3.datamodels

/**
 * What an activities request includes: extra data and the metrics of each activity.
 */
data class ActivityConfig(
    val includeAdditionalData: Set<ActivityAdditionalData>? = null,
    val includeMetricTypes: Set<MetricType>? = null,
)
