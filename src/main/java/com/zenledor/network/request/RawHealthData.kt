package com.zenledor.network.request

import com.zenledor.SpikeRawDataType

/**
 * One entry of a SpikeRequest; written by its runtime class.
 */
interface RawHealthData {
    val type: SpikeRawDataType
}
