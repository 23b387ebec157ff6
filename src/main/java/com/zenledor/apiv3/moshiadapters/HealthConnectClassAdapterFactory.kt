package com.zenledor.apiv3.moshiadapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties

/**
 * Writes Health Connect's own classes (records, their samples and stages, metadata, units), for
 * which Moshi has no adapter of its own, as objects of their public properties, taken from each
 * value's runtime class. The pushes only write them.
 */
internal object HealthConnectClassAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        val rawType = Types.getRawType(type)
        if (annotations.isNotEmpty() || rawType.isEnum || !rawType.name.startsWith("androidx.health.connect.client.")) return null
        return object : JsonAdapter<Any>() {
            override fun fromJson(reader: JsonReader): Any = throw JsonDataException("${rawType.simpleName} is only written")

            override fun toJson(writer: JsonWriter, value: Any?) {
                if (value == null) {
                    writer.nullValue()
                    return
                }
                writer.beginObject()
                value::class.memberProperties.filter { it.visibility == KVisibility.PUBLIC }.forEach {
                    writer.name(it.name)
                    moshi.adapter(Any::class.java).toJson(writer, it.getter.call(value))
                }
                writer.endObject()
            }
        }
    }
}
