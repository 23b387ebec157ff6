package com.zenledor.model

import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

/**
 * The processed data that a data type's extractData returns: the API's answer with its dates
 * parsed, and its entries typed as that data type's response class.
 */
sealed interface SpikeData {
    val dateFrom: OffsetDateTime?
    val dateTo: OffsetDateTime?
    val endUserId: String?
    val sources: List<SpikeSource>?
    val collectedAt: OffsetDateTime?
    val entries: List<SpikeResponseData>?
}
