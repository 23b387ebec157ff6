package com.zenledor.apiv3.network.endpoints

import androidx.health.connect.client.records.Record
import com.squareup.moshi.Json
import kotlin.reflect.KClass

/**
 * Health Connect records of one type, each with the records linked to it; dateless ones are the
 * latest samples of a person's properties.
 */
internal data class HealthConnectRecordsPush(
    @Json(name = "record_type") val recordType: KClass<out Record>,
    @Json(name = "dateless") val dateless: Boolean,
    @Json(name = "records") val records: List<RecordWithAssociated>,
)
