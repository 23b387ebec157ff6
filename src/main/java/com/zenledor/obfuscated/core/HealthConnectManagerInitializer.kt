package com.zenledor.obfuscated.core

import com.zenledor.SpikeConnection
import com.zenledor.obfuscated.health.HealthRecordReader

/**
 * The lazy initializer of SpikeConnection.healthConnectManager: a reader over the connection's
 * context and logger.
 */
internal class HealthConnectManagerInitializer(private val connection: SpikeConnection) : () -> HealthRecordReader {
    override fun invoke(): HealthRecordReader = HealthRecordReader(connection.context, connection.logger)
}
