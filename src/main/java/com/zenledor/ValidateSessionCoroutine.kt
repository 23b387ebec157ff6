/*
 * Asks the server to validate the session for a Spike user id. It returns normally on Success and
 * throws a SpikeServerException otherwise.
 */
package com.zenledor

import com.zenledor.obfuscated.model.Success

internal suspend fun validateSession(connection: SpikeConnection, spikeUserId: String) {
    connection.logger?.info("Validating session")
    val result = connection.zenleDor.validateSession(spikeUserId)
    // Callers learn of an invalid session only from the exception.
    when (result) {
        is Success -> {
            connection.logger?.info("Session validated")
        }
        else -> {
            connection.logger?.error("Session validation error")
            throw SpikeExceptions.SpikeServerException("Error validating session")
        }
    }
}
