/*
 * Asks the server for a new user id for a customer end user and hands it back through the userId
 * reference. A blank customer id, or any result other than Success, logs an error and throws a
 * SpikeServerException.
 */
package com.zenledor

import com.zenledor.obfuscated.model.Success
import kotlin.jvm.internal.Ref

internal suspend fun fetchNewUserId(customerId: String, connection: SpikeConnection, userId: Ref.ObjectRef<String?>) {
    // Checked before any network call, so a blank id never reaches the server.
    if (customerId.isBlank()) {
        connection.logger?.error("Customer end user id is blank")
        throw SpikeExceptions.SpikeServerException("Customer end user id is blank")
    }

    connection.logger?.info("Getting new user id")
    val result = connection.zenleDor.getNewUserId(customerId)
    when (result) {
        is Success -> {
            connection.logger?.info("Got new user id")
            // This write is the function's only output; on failure the reference keeps whatever it
            // held before.
            userId.element = result.data
        }
        else -> {
            connection.logger?.error("Error getting new user id")
            throw SpikeExceptions.SpikeServerException("Error getting new user id")
        }
    }
}
