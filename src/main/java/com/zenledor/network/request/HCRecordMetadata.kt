/*
 * Moshi-mapped metadata for a record: client id and version, record id, last modification time,
 * recording method, source package name and an optional HCRecordDevice.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Missing keys become empty strings or 0; only clientRecordId and device default to null.
 */
@JsonClass(generateAdapter = true)
data class HCRecordMetadata(
    @Json(name = "clientRecordId") val clientRecordId: String? = null,
    @Json(name = "clientRecordVersion") val clientRecordVersion: Long = 0,
    @Json(name = "id") val id: String = "",
    @Json(name = "lastModifiedTime") val lastModifiedTime: String = "",
    @Json(name = "recordingMethod") val recordingMethod: Int = 0,
    @Json(name = "packageName") val packageName: String = "",
    @Json(name = "device") val device: HCRecordDevice? = null
) {
    companion object
}
