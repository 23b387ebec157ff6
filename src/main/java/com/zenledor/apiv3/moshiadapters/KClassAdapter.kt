package com.zenledor.apiv3.moshiadapters

import androidx.health.connect.client.records.Record
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import kotlin.reflect.KClass

/**
 * Adapter class for serializing/deserializing KClass<out Record>.
 *
 * Only serialization is used.
 */
class KClassAdapter {
	@FromJson
	fun fromJson(value: String): KClass<out Record> {
		throw Exception("Not implemented")
	}

	@ToJson
	fun toJson(value: KClass<out Record>): String {
		// simpleName is null for anonymous classes, so the toString form is written instead.
		return value.simpleName ?: value.toString()
	}
}
