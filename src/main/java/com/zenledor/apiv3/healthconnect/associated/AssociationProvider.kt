package com.zenledor.apiv3.healthconnect.associated

import androidx.health.connect.client.records.Record
import com.zenledor.apiv3.network.endpoints.RecordWithAssociated
import kotlin.reflect.KClass

/**
 * Links records of two types that belong together, such as an exercise session and its steps.
 */
interface AssociationProvider {
    fun isSuitable(classLeft: KClass<out Record>, classRight: KClass<out Record>): Boolean

    fun associate(left: List<RecordWithAssociated>, right: List<RecordWithAssociated>)
}
