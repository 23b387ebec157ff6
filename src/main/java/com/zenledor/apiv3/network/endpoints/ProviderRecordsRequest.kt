package com.zenledor.apiv3.network.endpoints

import com.squareup.moshi.Json
import com.zenledor.apiv3.datamodels.ActivityTag
import com.zenledor.apiv3.datamodels.Provider
import java.time.Instant
import java.util.TimeZone

/**
 * The query of providerRecords: the window, the time zone of its buckets, and what to answer.
 */
internal data class ProviderRecordsRequest(
    @Json(name = "from_timestamp") val startTime: Instant,
    @Json(name = "to_timestamp") val endTime: Instant,
    @Json(name = "time_zone") val timeZone: TimeZone,
    @Json(name = "record_ids") val recordIds: Set<String>?,
    @Json(name = "providers") val providers: Set<Provider>?,
    @Json(name = "statistics") val statistics: Set<StatisticWithInterval>?,
    @Json(name = "flags") val flags: Set<QueryFlag>?,
    @Json(name = "records") val records: RecordsConfig?,
    @Json(name = "activity_tags") val activityTags: Set<ActivityTag>?,
    @Json(name = "exclude_activity_tags") val excludeActivityTags: Set<ActivityTag>? = null,
)
