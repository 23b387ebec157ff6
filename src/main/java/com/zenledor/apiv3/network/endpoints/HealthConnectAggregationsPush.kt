package com.zenledor.apiv3.network.endpoints

import com.squareup.moshi.Json
import java.time.Instant
import java.time.ZoneOffset

/**
 * Hourly Health Connect aggregations: each bucket's values by metric key, as resultToJson writes
 * them.
 */
internal data class HealthConnectAggregationsPush(
    @Json(name = "buckets") val buckets: List<Bucket>,
) {
    data class Bucket(
        @Json(name = "start_time") val startTime: Instant,
        @Json(name = "end_time") val endTime: Instant,
        @Json(name = "zone_offset") val zoneOffset: ZoneOffset?,
        @Json(name = "values") val values: Map<String, Map<String, Any>?>,
    )
}
