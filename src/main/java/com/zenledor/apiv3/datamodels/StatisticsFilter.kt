package com.zenledor.apiv3.datamodels

/**
 * Narrows a query: excludeManual keeps device data only; providers and activityTags, when set,
 * keep only those.
 */
data class StatisticsFilter(
    val excludeManual: Boolean = false,
    val providers: Set<Provider>? = null,
    val activityTags: Set<ActivityTag>? = null,
)
