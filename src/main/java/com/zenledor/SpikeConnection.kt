/*
 * Connects one app user to the health-data backend and to Health Connect. createConnection checks
 * its inputs, then either migrates a legacy stored state, reuses the current stored state, or gets
 * a new token and session. It then returns an instance that holds a ConnectionState in memory,
 * copies the token and callback URL into zenleDor, and saves the state as JSON through
 * storageManager under an appId_customerEndUserId key. The extract methods pass
 * healthConnectManager, zenleDor and the end-user id to a SpikeDataType, which either returns the
 * data or posts it. Most public calls start with checkSetup, so using an instance after close
 * makes them throw.
 */
package com.zenledor

import android.content.Context
import android.webkit.URLUtil
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.PermissionController
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.model.SpikeData
import com.zenledor.model.SpikeDataType
import com.zenledor.model.SpikeWebhookJob
import com.zenledor.network.response.SessionsResponse
import com.zenledor.obfuscated.core.HealthConnectManagerInitializer
import com.zenledor.obfuscated.logger.Logger
import com.zenledor.obfuscated.core.StorageManagerInitializer
import com.zenledor.obfuscated.health.HealthRecordReader
import com.zenledor.obfuscated.model.Failure
import com.zenledor.obfuscated.model.ZenleDor
import com.zenledor.obfuscated.model.Success
import com.zenledor.obfuscated.util.SecureStorage
import com.zenledor.utils.SpikeHMACSignatureGenerator
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An instance built with this constructor has no state and no token, so checkSetup-guarded calls
 * throw until createConnection fills them in.
 */
class SpikeConnection(
    @JvmField internal val context: Context,
    @JvmField internal val logger: Logger? = null
) {

    /**
     * Null until createConnection sets it, and null again after close. Its callbackUrl is always
     * replaced by the one passed to createConnection, not the stored one.
     */
    internal var connectionState: ConnectionState? = null

    private var healthManager: HealthConnectHelper = HealthConnectHelper(context, logger)

    internal val zenleDor: ZenleDor = ZenleDor()

    /**
     * Created on first access, so a connection that never reads records or checks availability
     * never builds it.
     */
    internal val healthConnectManager: HealthRecordReader by lazy(HealthConnectManagerInitializer(this))

    /**
     * Created lazily; the first access happens inside createConnection, when getConnectionState
     * looks up stored state.
     */
    internal val storageManager: SecureStorage by lazy(StorageManagerInitializer(this))

    /**
     * Only the network calls createSession and validateSession switch to this dispatcher.
     */
    private var ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    internal val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * Used both to read and to write stored state, so stored JSON must keep ConnectionState's
     * shape to be read back.
     */
    internal val connectionStateAdapter: JsonAdapter<ConnectionState> = moshi.adapter(ConnectionState::class.java)

    /**
     * Returns null both when the key is absent and when reading or parsing throws. Callers
     * therefore treat corrupt data like no data and fall through to the next setup path.
     */
    private fun getConnectionState(key: String): ConnectionState? {
        return try {
            storageManager.preferences.getString(key, null)?.let { connectionStateAdapter.fromJson(it) }
        } catch (e: Exception) {
            logger?.error("Error getting connection state")
            null
        }
    }

    /**
     * Runs before each extraction and after each permission check, so healthConnectManager works
     * from the grants current at that moment.
     */
    private suspend fun readGrantedPermissions() {
        logger?.info("Checking what permissions are granted ")
        healthConnectManager.loadGrantedPermissions()
    }

    /**
     * Writes under key and replaces any earlier entry; createConnection calls it after building or
     * migrating a state.
     */
    private fun saveConnectionState(key: String, connectionState: ConnectionState?) {
        storageManager.saveString(key, connectionStateAdapter.toJson(connectionState))
        logger?.error("Connection state saved")
    }

    /**
     * Throws only when the in-memory state is missing and the token is also null or blank; having
     * either one lets the call go on.
     */
    internal fun checkSetup() {
        if (connectionState == null && zenleDor.authToken.isNullOrBlank()) {
            logger?.error("Spike connection is not initialized")
            throw SpikeExceptions.SpikeConnectionIsClosedException
        }
    }

    /**
     * Removes the entry under the same appId_accountId layout createConnection saves with, then
     * clears memory. A later createConnection for this user no longer finds that stored state.
     */
    fun close() {
        logger?.info("Closing connection")
        storageManager.removeString("${connectionState?.applicationId ?: ""}_${connectionState?.accountId ?: ""}")
        connectionState = null
        zenleDor.authToken = ""
        zenleDor.callbackUrl = ""
        logger?.info("Connection closed")
    }

    /**
     * Failure rethrows its error and Success yields the session whose ids go into a new
     * ConnectionState.
     */
    internal suspend fun createSession(customerEndUserId: String): SessionsResponse {
        return withContext(ioDispatcher) {
            when (val result = zenleDor.createSession(customerEndUserId)) {
                is Failure -> throw result.error
                is Success -> result.data
            }
        }
    }

    /**
     * Checks the callback URL before anything else, since posting needs one. from defaults to the
     * start of the current day in the current offset, for example 14:30 gives 00:00 of the same
     * day, and to defaults to now. Only SpikeExceptions are logged here; other exceptions pass
     * through.
     */
    @Throws(SpikeExceptions::class)
    suspend fun <T : SpikeData, U : SpikeDataType<T>> extractAndPostData(
        dataType: U,
        from: OffsetDateTime = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS),
        to: OffsetDateTime = OffsetDateTime.now()
    ): SpikeWebhookJob {
        if (connectionState?.callbackUrl.isNullOrBlank()) {
            throw SpikeExceptions.SpikeInvalidCallbackUrlException
        }

        try {
            readGrantedPermissions()
            checkSetup()
            // Falls back to an empty string when the state is missing, which happens when only the
            // token is set.
            val endUserId = connectionState?.endUserId ?: ""
            logger?.info("Extracting data for user: $endUserId")
            return dataType.postData(
                healthConnectManager = healthConnectManager,
                zenleDor = zenleDor,
                spikeUserId = endUserId,
                from = from,
                to = to,
                logger = logger,
            )
        } catch (e: SpikeExceptions) {
            logger?.error("Error extracting and posting data: ${e.message}")
            throw e
        }
    }

    /**
     * Same defaults and flow as extractAndPostData, but it returns the data instead of posting it,
     * needs no callback URL, and runs checkSetup before loading permissions.
     */
    @Throws(SpikeExceptions::class)
    suspend fun <T : SpikeData, U : SpikeDataType<T>> extractData(
        dataType: U,
        from: OffsetDateTime = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS),
        to: OffsetDateTime = OffsetDateTime.now()
    ): T {
        try {
            checkSetup()
            readGrantedPermissions()
            logger?.info("Extracting data for user: ${connectionState?.endUserId}")
            val endUserId = connectionState?.endUserId ?: ""
            return dataType.getData(
                healthConnectManager = healthConnectManager,
                zenleDor = zenleDor,
                spikeUserId = endUserId,
                from = from,
                to = to,
                logger = logger,
            )
        } catch (e: SpikeExceptions) {
            logger?.error("Error extracting data: ${e.message}")
            throw e
        }
    }

    /**
     * Returns null when checkSetup passed only because a token is set and no state is held.
     */
    @Throws(SpikeExceptions::class)
    fun getAppId(): String? {
        try {
            checkSetup()
            logger?.info("Getting app id")
            return connectionState?.applicationId
        } catch (e: SpikeExceptions) {
            logger?.error("Error getting app id")
            throw e
        }
    }

    @Throws(SpikeExceptions::class)
    fun getCustomerUserId(): String? {
        try {
            checkSetup()
            logger?.info("Getting customer user id")
            return connectionState?.accountId
        } catch (e: SpikeExceptions) {
            logger?.error("Error getting customer user id")
            throw e
        }
    }

    /**
     * Not guarded by checkSetup, so it works before a connection exists. Any failure, including
     * one from the lazy creation of healthConnectManager, becomes a generic SpikeException and
     * only its message is logged.
     */
    fun getHealthConnectAvailability(): HealthConnectAvailability {
        logger?.info("Checking if health connect is available")
        try {
            logger?.info("Checking Health Connect availability")
            return healthConnectManager.availability
        } catch (e: Exception) {
            logger?.error("Error while checking Health Connect availability: ${e.message}")
            throw SpikeExceptions.SpikeException("Error while checking Health Connect availability")
        }
    }

    @Throws(SpikeExceptions::class)
    fun getPostbackUrl(): String? {
        try {
            checkSetup()
            logger?.info("Getting postback url")
            return connectionState?.callbackUrl
        } catch (e: SpikeExceptions) {
            logger?.error("Error getting postback url: ${e.message}")
            throw e
        }
    }

    /**
     * Both branches give a result whose Failure is rethrown, while Success gives the access token.
     * For example, 123e4567-e89b-12d3-a456-426614174000 matches the pattern and is used to sign,
     * while a key of any other shape is sent unchanged.
     */
    @Throws(SpikeExceptions.ZenleDorException::class, SpikeExceptions.SpikeServerException::class)
    internal suspend fun getSpikeAuthToken(
        appId: String,
        signingKey: String,
        customerEndUserId: String
    ): String {
        // A UUID-formatted key is used to sign the user id locally; any other key is sent as is
        val response = if (!Regex("^[0-9a-fA-F]{8}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{12}$").matches(signingKey)) {
            zenleDor.requestAuthTokenByKey(appId, signingKey, customerEndUserId)
        } else {
            // In this branch only the signature of customerEndUserId and the user id go to
            // requestAuthTokenWithSignature; the key itself is not passed.
            val newSignature = SpikeHMACSignatureGenerator(
                applicationSignKey = signingKey
            ).sign(customerEndUserId)
            zenleDor.requestAuthTokenWithSignature(appId, newSignature, customerEndUserId)
        }
        return when (response) {
            is Failure -> throw response.error
            is Success -> response.data.accessToken
        }
    }

    @Throws(SpikeExceptions::class)
    fun getSpikeUserId(): String? {
        try {
            checkSetup()
            logger?.info("Getting spike user id")
            return connectionState?.endUserId
        } catch (e: SpikeExceptions) {
            logger?.error("Error getting spike user id")
            throw e
        }
    }

    /**
     * The returned permission strings can be given to the contract from requestReadAuthorization
     * and to hasHealthPermissionsGranted.
     */
    fun <T : SpikeData, U : SpikeDataType<T>> getRequiredHealthPermissionsMetadata(
        dataType: U
    ): Set<String> {
        try {
            checkSetup()
            logger?.info("Getting required health permissions metadata")
            return healthManager.getRequiredPermissions(dataType)
        } catch (e: SpikeExceptions) {
            logger?.error("Error getting required health permissions metadata")
            throw e
        }
    }

    /**
     * Not guarded by checkSetup. It reloads the granted permissions after the check, so a
     * following extraction sees any new grants.
     */
    @Throws(SpikeExceptions.SpikeException::class)
    suspend fun hasHealthPermissionsGranted(permissions: Set<String>): Boolean {
        logger?.info("Checking if permissions are granted for permissions: $permissions")
        val hasPermissions = healthManager.checkPermissions(permissions)
        logger?.info("Permissions are granted - $hasPermissions")
        readGrantedPermissions()
        return hasPermissions
    }

    @Throws(SpikeExceptions.SpikeException::class)
    fun manageHealthConnect() {
        try {
            checkSetup()
            logger?.info("Managing health connect")
            healthManager.openHealthConnectSettings()
        } catch (e: SpikeExceptions) {
            logger?.error("Error managing health connect")
            throw e
        }
    }

    /**
     * Wrapped like the other guarded actions: only SpikeExceptions are logged before being
     * rethrown.
     */
    @Throws(SpikeExceptions::class)
    suspend fun revokeAllPermissions() {
        try {
            checkSetup()
            logger?.info("Revoking permissions")
            healthManager.revokeAllPermissions()
        } catch (e: SpikeExceptions) {
            logger?.error("Error revoking permissions")
            throw e
        }
    }

    /**
     * Runs on the IO dispatcher and is used when createConnection reuses a stored or migrated
     * state.
     */
    internal suspend fun validateSession(spikeUserId: String) {
        withContext(ioDispatcher) {
            zenleDor.validateSession(spikeUserId)
        }
    }

    companion object {

        /**
         * Tries three setups in order: legacy state, current stored state, then a new token and
         * session. The first one that applies returns the connection.
         */
        @JvmStatic
        @Throws(SpikeExceptions::class)
        suspend fun createConnection(
            context: Context,
            appId: String,
            authToken: String,
            customerEndUserId: String,
            callbackUrl: String? = null,
            env: SpikeEnvironment = SpikeEnvironment.PROD,
            logger: SpikeLogger? = null
        ): SpikeConnection {

            // A null or blank callbackUrl is allowed and kept as an empty string; only a
            // non-blank, malformed URL is rejected.
            if (!callbackUrl.isNullOrBlank() && !URLUtil.isValidUrl(callbackUrl)) {
                throw SpikeExceptions.SpikeInvalidCallbackUrlException
            }

            // matches must cover the whole string. For example, user_01.a-b passes, user@x fails
            // on the @, and an empty id or one of 129 characters fails the length bound.
            val regex = Regex("[\\w\\-\\.]{1,128}")
            if (!regex.matches(customerEndUserId)) {
                logger?.error("Invalid customerEndUserId detected. It can contain only alphanumeric characters and the '-', '_', '.' symbols (regexp: [\\w\\-\\.]{1,128}).")
                throw SpikeExceptions.SpikeException("Invalid customerEndUserId detected. It can contain only alphanumeric characters and the '-', '_', '.' symbols (regexp: [\\w\\-\\.]{1,128}).")
            }

            // For appId app1 and user u1 this gives app1_u1, the same layout close removes.
            val storageKey = "${appId}_$customerEndUserId"

            val dorsaRio = SpikeConnection(context, Logger(logger))

            // Set before any network call, so every later path starts with this callback URL.
            dorsaRio.zenleDor.callbackUrl = callbackUrl ?: ""

            try {
                // FIRST setup, get from legacy storage logic,
                // if getted data then reset it and use updated user id to continue working
                val oldStorageKey = "${appId}_${authToken}_$customerEndUserId"
                // Here the authToken argument is used as the signing key for a new token. The new
                // token goes into zenleDor before validateSession runs. The state then moves to
                // the key without the token, and the old entry is removed before the new one is
                // saved.
                dorsaRio.getConnectionState(oldStorageKey)?.let { connectionState ->
                    logger?.debug("Legacy connection data found. Getting new auth token.")
                    val newAuthToken = dorsaRio.getSpikeAuthToken(appId, authToken, customerEndUserId)
                    dorsaRio.zenleDor.authToken = newAuthToken
                    dorsaRio.connectionState = connectionState.copy(
                        authToken = newAuthToken,
                        callbackUrl = callbackUrl ?: "",
                    )
                    // Skipped when the legacy state has no endUserId.
                    connectionState.endUserId?.let { dorsaRio.validateSession(it) }
                    dorsaRio.storageManager.removeString(oldStorageKey)
                    dorsaRio.saveConnectionState(storageKey, dorsaRio.connectionState)
                    logger?.debug("Legacy connection data updated.")
                    return dorsaRio
                }

                // SECOND setup, check if auth token is valid and get data from storage
                val connectionState = dorsaRio.getConnectionState(storageKey)
                val endUserId = connectionState?.endUserId
                val currentAuthToken = connectionState?.authToken
                // All three values are needed; the stored token is reused without asking the
                // server for a new one. The state is not written back here, so storage keeps its
                // earlier callbackUrl.
                if (connectionState != null && endUserId != null && currentAuthToken != null) {
                    dorsaRio.zenleDor.authToken = currentAuthToken
                    dorsaRio.validateSession(endUserId)
                    dorsaRio.connectionState = connectionState.copy(callbackUrl = callbackUrl ?: "")
                    return dorsaRio
                }

                // THIRD setup, get new auth token from server and create connection state
                val newAuthToken = dorsaRio.getSpikeAuthToken(appId, authToken, customerEndUserId)
                dorsaRio.zenleDor.authToken = newAuthToken

                // Runs after the new token is placed in zenleDor, then the session ids and inputs
                // are saved as the new state.
                val session = dorsaRio.createSession(customerEndUserId)
                dorsaRio.connectionState = ConnectionState(
                    authToken = newAuthToken,
                    accountId = customerEndUserId,
                    applicationId = appId,
                    endUserId = session.endUserId,
                    endUserSessionId = session.endUserSessionId,
                    endUserCreated = session.endUserCreated,
                    callbackUrl = callbackUrl ?: "",
                )
                dorsaRio.saveConnectionState(storageKey, dorsaRio.connectionState)

                return dorsaRio
            } catch (e: SpikeExceptions) {
                logger?.error("Error creating connection")
                throw e
            }
        }

        /**
         * Static, so it needs no connection. The Health Connect contract takes the permission
         * strings to request and returns the set that was granted, and any failure while creating
         * it becomes a SpikeException.
         */
        fun requestReadAuthorization(): ActivityResultContract<Set<String>, Set<String>> {
            try {
                return PermissionController.createRequestPermissionResultContract()
            } catch (e: Exception) {
                throw SpikeExceptions.SpikeException("Error while requesting permissions")
            }
        }

    }

}
