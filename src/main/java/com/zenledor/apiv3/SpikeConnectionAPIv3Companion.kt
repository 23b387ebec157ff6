package com.zenledor.apiv3

import android.content.Context

import com.zenledor.SpikeExceptions
import com.zenledor.apiv3.datamodels.LogLevel

interface SpikeConnectionAPIv3Companion {

    /**
     * Authenticates the end user and creates a new instance of SpikeConnectionAPIv3.
     *
     * @param context - Android context.
     * @param applicationId - Application ID.
     * @param signature - Signature for the end user.
     * @param endUserId - ID of an end user.
     *
     * @return SpikeConnectionAPIv3 object - the API object to use for performing API requests.
     */
    @Throws(
        SpikeExceptions.ZenleDorException::class,
        SpikeExceptions.SpikeException::class,
        SpikeExceptions.SpikeServerException::class
    )
    /**
     * endUserId must match [\w\-\.]{1,128}, or SpikeException is thrown before authentication.
     */
    suspend fun createConnection(context: Context, applicationId: Int, signature: String, endUserId: String): SpikeConnectionAPIv3

    /**
     * LEGACY: Creates new connection object using the old authentication API.
     *
     * @param context - Android context.
     * @param appId - Application ID.
     * @param authToken - Authentication token.
     * @param customerEndUserId - ID of the end user.
     *
     * @return SpikeConnectionAPIv3 object - the API object to use for performing API requests.
     */
    @Throws(
        SpikeExceptions.ZenleDorException::class,
        SpikeExceptions.SpikeException::class,
        SpikeExceptions.SpikeServerException::class
    )
    @Deprecated("Use createConnection(context: Context, appId: String, authToken: String, customerEndUserId: String)")
    suspend fun createConnectionLegacy(context: Context, appId: String, authToken: String, customerEndUserId: String): SpikeConnectionAPIv3

    /**
     * Serializes any value using the shared Moshi instance.
     */
    fun convertToJson(value: Any): String
    /**
     * Accepts null.
     */
    fun setLogCallback(callback: ((LogLevel, String) -> Unit)?)
    fun setWrapper(type: String, version: String)
}
