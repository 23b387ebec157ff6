/*
 * Converts Instant to and from ISO offset date-time text, reading the string's own offset and
 * writing in the device's default zone, so 12:00Z becomes 14:00+02:00 there.
 */
package com.zenledor.apiv3.moshiadapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.TimeZone

class InstantAdapter {
	@FromJson
	fun fromJson(value: String): Instant {
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(value) { Instant.from(it) }
	}

	@ToJson
	fun toJson(value: Instant): String {
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME
			.withZone(TimeZone.getDefault().toZoneId())
			.format(value)
	}
}
