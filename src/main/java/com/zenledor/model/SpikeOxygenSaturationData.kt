/*
 * Holds the processed oxygen saturation answer as one SpikeData case: date range, end user id,
 * sources, collection time and typed entries, every field nullable.
 */
package com.zenledor.model

import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

data class SpikeOxygenSaturationData(
    override val dateFrom: OffsetDateTime?,
    override val dateTo: OffsetDateTime?,
    override val endUserId: String?,
    override val sources: List<SpikeSource>?,
    override val collectedAt: OffsetDateTime?,
    override val entries: List<SpikeResponseData>?,
) : SpikeData
