/*
 * Converts a Health Connect DataOrigin to and from its package name string in JSON, passing null
 * through in both directions.
 */
package com.zenledor.apiv3.moshiadapters

import androidx.health.connect.client.records.metadata.DataOrigin
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class DataOriginAdapter {
	@FromJson
	fun fromJson(value: String?): DataOrigin? {
		return if (value != null) DataOrigin(value) else null
	}

	@ToJson
	fun toJson(value: DataOrigin?): String? {
		return value?.packageName
	}
}
