package com.zenledor.apiv3.datamodels

import java.time.Instant

/**
 * A record of the v3 API: a sample, an activity or a sleep, with its metrics by MetricType value.
 */
data class Record(
    val recordId: String?,
    val provider: Provider?,
    val inputMethod: String?,
    val startAt: Instant,
    val endAt: Instant?,
    val modifiedAt: Instant?,
    val activityTags: List<ActivityTag>?,
    val activityType: String?,
    val metrics: Map<String, Double>?,
    val sessions: List<Record>?,
)
