package com.zenledor

/**
 * The caller's logger, handed to SpikeConnection.createConnection.
 */
interface SpikeLogger {
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
}
