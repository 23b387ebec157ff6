package com.zenledor.apiv3.healthconnect

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import java.time.Instant
import kotlin.reflect.KClass

/**
 * Filter for reading records of one type from Health Connect.
 */
data class HealthConnectRecordFilter(
	val type: KClass<out Record>,
	val start: Instant,
	val end: Instant,
	val dataOrigin: DataOrigin? = null,
)
