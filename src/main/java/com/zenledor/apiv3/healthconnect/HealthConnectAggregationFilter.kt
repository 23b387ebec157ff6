package com.zenledor.apiv3.healthconnect

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.TimeZone

/**
 * A filter for aggregation queries against Health Connect.
 */
internal data class HealthConnectAggregationFilter(
    val aggregateMetrics: Set<AggregateMetric<*>>,
    val start: Instant,
    val end: Instant
) {
    /**
     * The slicing duration for the aggregation query.
     */
    val slicingDuration: Duration
        get() = Duration.ofHours(1)

    /**
     * The start of the time range, truncated to the full hour in the default time zone.
     */
    internal val timeRangeFilterStartTime: Instant
        get() = start.atZone(TimeZone.getDefault().toZoneId())
            .truncatedTo(ChronoUnit.HOURS).toInstant()

    /**
     * The end of the time range, rounded up to the next full hour in the default time zone.
     */
    internal val timeRangeFilterEndTime: Instant
        get() = end.atZone(TimeZone.getDefault().toZoneId())
            .truncatedTo(ChronoUnit.HOURS).toInstant().let {
                // An end already on a full hour is kept as is, so no empty extra hour is added. In
                // UTC+0, 10:00 stays 10:00 and 10:15 becomes 11:00. In a zone offset by a half
                // hour, the hour marks fall on :30 UTC.
                if (it == end) {
                    it
                } else {
                    it.plus(1, ChronoUnit.HOURS)
                }
            }

    /**
     * The time range filter for the aggregation query.
     */
    val timeRangeFilter: TimeRangeFilter
        get() = TimeRangeFilter.between(timeRangeFilterStartTime, timeRangeFilterEndTime)
}
