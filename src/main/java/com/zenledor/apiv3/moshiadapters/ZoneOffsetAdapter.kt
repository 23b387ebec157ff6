/*
 * Converts ZoneOffset to and from its ID text, such as "+02:00" or "Z", passing null through;
 * ZoneOffset.of throws on malformed text.
 */
package com.zenledor.apiv3.moshiadapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.ZoneOffset

class ZoneOffsetAdapter {
	@FromJson
	fun fromJson(value: String?): ZoneOffset? {
		return if (value != null) ZoneOffset.of(value) else null
	}

	@ToJson
	fun toJson(value: ZoneOffset?): String? {
		return value?.toString()
	}
}
