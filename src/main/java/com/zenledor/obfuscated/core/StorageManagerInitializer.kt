package com.zenledor.obfuscated.core

import com.zenledor.SpikeConnection
import com.zenledor.obfuscated.util.SecureStorage

/**
 * The lazy initializer of SpikeConnection.storageManager: the encrypted storage of its context.
 */
internal class StorageManagerInitializer(private val connection: SpikeConnection) : () -> SecureStorage {
    override fun invoke(): SecureStorage = SecureStorage(connection.context)
}
