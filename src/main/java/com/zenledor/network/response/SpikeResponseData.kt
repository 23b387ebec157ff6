package com.zenledor.network.response

/**
 * One processed entry of a SpikeResponse; read as the response class of the requested data type.
 */
interface SpikeResponseData {
    val dataType: String
}
