package com.zenledor.obfuscated.logger

import com.zenledor.SpikeLogger

/**
 * Forwards each line to the caller's SpikeLogger; with none, lines are dropped.
 */
class Logger(private val spikeLogger: SpikeLogger?) {
    fun debug(message: String) { spikeLogger?.debug(message) }
    fun info(message: String) { spikeLogger?.info(message) }
    fun warn(message: String) { spikeLogger?.warn(message) }
    fun error(message: String) { spikeLogger?.error(message) }
}
