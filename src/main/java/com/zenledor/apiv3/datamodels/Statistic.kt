package com.zenledor.apiv3.datamodels

import java.time.Instant

/**
 * One statistic over one interval bucket.
 */
data class Statistic(
    val start: Instant,
    val end: Instant,
    val type: StatisticsType,
    val value: Double,
    val unit: String?,
)
