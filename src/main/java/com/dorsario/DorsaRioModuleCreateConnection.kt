/*
 * Creates a v2 connection against the production environment, stores it under the caller's uuid
 * and resolves with that uuid. Library exceptions reject with their mapped code, and anything else
 * falls through to run()'s catch.
 */
package com.dorsario

import com.facebook.react.bridge.Promise
import com.zenledor.SpikeConnection
import com.zenledor.SpikeEnvironment
import com.zenledor.SpikeExceptions

internal suspend fun DorsaRioModule.createConnection(
    useLogger: Boolean,
    uuid: String,
    appId: String,
    authToken: String,
    customerEndUserId: String,
    callbackUrl: String,
    promise: Promise
) {
    try {
        val logger = if(useLogger) createLogger(uuid) else null

        val connection = SpikeConnection.createConnection(
            context = reactApplicationContext,
            appId = appId,
            authToken = authToken,
            customerEndUserId = customerEndUserId,
            callbackUrl = callbackUrl,
            env = SpikeEnvironment.PROD,
            logger = logger
        )

        // The connection is stored before the promise resolves, so JS can use the id as soon as
        // the promise settles.
        addConnection(connection, uuid)

        promise.resolve(uuid)
    } catch (e: SpikeExceptions) {
        promise.reject(e.mapException(), e.message)
    }
}
