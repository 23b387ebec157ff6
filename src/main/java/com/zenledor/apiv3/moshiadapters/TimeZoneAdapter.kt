package com.zenledor.apiv3.moshiadapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.TimeZone

class TimeZoneAdapter {
	@FromJson
	fun fromJson(value: String?): TimeZone? {
		// Unknown IDs give GMT instead of failing; a null ID gives null.
		return value?.let { TimeZone.getTimeZone(it) }
	}

	@ToJson
	fun toJson(value: TimeZone?): String? {
		return value?.id
	}
}
