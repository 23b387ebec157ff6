package com.zenledor.apiv3.network.endpoints

import androidx.health.connect.client.records.Record

/**
 * A Health Connect record with the records an AssociationProvider linked to it.
 */
data class RecordWithAssociated(
    val record: Record,
    var associated: MutableSet<Record>? = null,
)
