/*
 * Copies Health Connect record Metadata into the network HCRecordMetadata shape, writing
 * lastModifiedTime as its ISO-8601 string, taking the package name from the data origin, and
 * leaving device null when the record has none.
 */
package com.zenledor.obfuscated.text

import androidx.health.connect.client.records.metadata.Metadata

import com.zenledor.network.request.HCRecordDevice
import com.zenledor.network.request.HCRecordMetadata

internal object MetadataMapper {
    fun toRecordMetadata(metadata: Metadata): HCRecordMetadata =
        HCRecordMetadata(
            clientRecordId = metadata.clientRecordId,
            clientRecordVersion = metadata.clientRecordVersion,
            id = metadata.id,
            lastModifiedTime = metadata.lastModifiedTime.toString(),
            recordingMethod = metadata.recordingMethod,
            packageName = metadata.dataOrigin.packageName,
            device = metadata.device?.run { HCRecordDevice(manufacturer, model, type) },
        )
}
