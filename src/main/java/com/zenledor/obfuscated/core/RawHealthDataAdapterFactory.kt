/*
 * Serializes values declared as the RawHealthData interface, which itself declares only type.
 * create returns null for every other type so that later factories handle them, and the adapter it
 * returns delegates each value.
 */
package com.zenledor.obfuscated.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.zenledor.network.request.RawHealthData
import java.lang.reflect.Type

/**
 * Writes each entry of a SpikeRequest by its runtime class; entries are never read back.
 */
internal object RawHealthDataAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (Types.getRawType(type) != RawHealthData::class.java) return null
        return object : JsonAdapter<RawHealthData>() {
            override fun fromJson(reader: JsonReader): RawHealthData = throw JsonDataException("Raw health data is only written")

            override fun toJson(writer: JsonWriter, value: RawHealthData?) {
                // Asking for the concrete class rather than the interface means this factory does
                // not match again, and the entry is written with all fields of its own class.
                if (value == null) writer.nullValue() else moshi.adapter(value.javaClass).toJson(writer, value)
            }
        }
    }
}
