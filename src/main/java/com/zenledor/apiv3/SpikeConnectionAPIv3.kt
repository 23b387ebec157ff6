/*
 * Exposes a health-data connection: the interface declares suspend queries for statistics,
 * records, sleep, activities and user data, background delivery setup, and non-suspending Health
 * Connect controls. Its companion builds instances by checking the end-user ID against a pattern
 * and then getting an access token, either from authenticate on the shared API client or from the
 * legacy token exchange. It passes the token to zenleDorV3Factory and wraps the result with the
 * Android context in SpikeConnectionAPIv3Implementation. The remaining companion methods forward
 * JSON, logging and wrapper settings to ApiClientHolder and LogV3 rather than to any single
 * connection.
 */
package com.zenledor.apiv3

import android.content.Context

import com.zenledor.SpikeExceptions
import com.zenledor.apiv3.datamodels.ActivityConfig
import com.zenledor.apiv3.datamodels.BackgroundDeliveryConfig
import com.zenledor.apiv3.datamodels.LogLevel
import com.zenledor.apiv3.datamodels.MetricType
import com.zenledor.apiv3.datamodels.Provider
import com.zenledor.apiv3.datamodels.Record
import com.zenledor.apiv3.datamodels.SleepConfig
import com.zenledor.apiv3.datamodels.Statistic
import com.zenledor.apiv3.datamodels.StatisticsFilter
import com.zenledor.apiv3.datamodels.StatisticsInterval
import com.zenledor.apiv3.datamodels.StatisticsType
import com.zenledor.apiv3.datamodels.UserProperties
import com.zenledor.apiv3.healthconnect.HealthConnectAvailabilityStatus
import com.zenledor.apiv3.healthconnect.HealthConnectPermissionManager
import com.zenledor.apiv3.network.endpoints.UserInfoResponse
import com.zenledor.apiv3.other.LogV3
import com.zenledor.network.response.AuthResponse
import com.zenledor.obfuscated.core.ApiClientHolder
import com.zenledor.obfuscated.model.Failure
import com.zenledor.obfuscated.model.Success

import java.time.Instant

interface SpikeConnectionAPIv3 {

    suspend fun getIntegrationInitUrl(provider: Provider): String

    suspend fun enableBackgroundDelivery(config: BackgroundDeliveryConfig)

    /**
     * Overload that takes separate nullable sets instead of one BackgroundDeliveryConfig; each set
     * defaults to empty, so callers may pass only the kinds they need.
     */
    suspend fun enableBackgroundDelivery(
        statisticsTypes: Set<StatisticsType>? = setOf(),
        metricTypes: Set<MetricType>? = setOf(),
        activityConfigs: Set<ActivityConfig>? = setOf(),
        sleepConfigs: Set<SleepConfig>? = setOf()
    )

    suspend fun disableBackgroundDelivery()

    suspend fun getBackgroundDeliveryConfig(): BackgroundDeliveryConfig?

    suspend fun getStatistics(
        types: Set<StatisticsType>,
        from: Instant,
        to: Instant,
        interval: StatisticsInterval,
        filter: StatisticsFilter?
    ): List<Statistic>

    @Throws(SpikeExceptions.SpikeException::class)
    suspend fun getRecords(
        types: Set<MetricType>,
        from: Instant,
        to: Instant,
        filter: StatisticsFilter?
    ): List<Record>

    @Throws(SpikeExceptions.SpikeException::class)
    suspend fun getSleep(
        config: SleepConfig,
        from: Instant,
        to: Instant,
        filter: StatisticsFilter?
    ): List<Record>

    @Throws(SpikeExceptions.SpikeException::class)
    suspend fun getActivities(
        config: ActivityConfig,
        from: Instant,
        to: Instant,
        filter: StatisticsFilter?
    ): List<Record>

    @Throws(SpikeExceptions.ZenleDorException::class, SpikeExceptions.SpikeException::class)
    suspend fun getUserProperties(
        types: Set<MetricType>,
    ): UserProperties

    @Throws(SpikeExceptions.ZenleDorException::class)
    suspend fun getUserInfo(): UserInfoResponse

    suspend fun close()

    /**
     * Only the Health Connect methods that declare SpikeHealthConnectNotAvailableException are
     * marked as failing when Health Connect is missing; the availability check and installation
     * call declare no exceptions.
     */
    @Throws(SpikeExceptions.SpikeHealthConnectNotAvailableException::class)
    fun enableHealthConnectIntegration()

    @Throws(SpikeExceptions.SpikeHealthConnectNotAvailableException::class)
    fun disableHealthConnectIntegration()

    fun isHealthConnectIntegrationEnabled(): Boolean

    fun checkHealthConnectAvailability(): HealthConnectAvailabilityStatus

    fun openHealthConnectInstallation()

    /**
     * Nullable return, so callers must handle the case where no permission manager is given.
     */
    fun getHealthConnectPermissionManager(): HealthConnectPermissionManager?

    companion object : SpikeConnectionAPIv3Companion {

        private const val TAG = "SpikeConnectionAPIv3"

        @JvmStatic
        @Throws(
            SpikeExceptions.ZenleDorException::class,
            SpikeExceptions.SpikeException::class,
            SpikeExceptions.SpikeServerException::class
        )
        // Validation runs before any network call, so a malformed ID fails fast with a
        // SpikeException and never reaches authenticate.
        override suspend fun createConnection(context: Context, applicationId: Int, signature: String, endUserId: String): SpikeConnectionAPIv3 {
            // matches() needs the whole string to fit, and \w is ASCII letters, digits and
            // underscore, so "user_01.a-b" passes, while "user@x", the empty string and any
            // 129-character ID fail.
            if (!endUserId.matches(Regex("[\\w\\-\\.]{1,128}"))) {
                LogV3.e(TAG, "Invalid endUserId detected. It can contain only alphanumeric characters and the '-', '_', '.' symbols (regexp: [\\w\\-\\.]{1,128}).")
                throw SpikeExceptions.SpikeException("Invalid endUserId detected. It can contain only alphanumeric characters and the '-', '_', '.' symbols (regexp: [\\w\\-\\.]{1,128}).")
            }

            // Only the Success and Failure results are handled; on success the access token from
            // AuthResponse is the only field used.
            when (val result = ApiClientHolder.apiClient.authenticate(applicationId = applicationId, signature = signature, endUserId = endUserId)) {
                is Success<AuthResponse> -> {
                    val authResponse = result.data
                    // The token is bound into the client when the client is built, so the new
                    // connection sends every request under that end user's authentication.
                    val zenleDorV3 = ApiClientHolder.zenleDorV3Factory(authResponse.accessToken)
                    return SpikeConnectionAPIv3Implementation(zenleDorV3, context)
                }
                is Failure -> {
                    // Rethrows the client's own error unchanged, so callers receive whatever
                    // exception type the API client produced.
                    throw result.error
                }
            }
        }

        @JvmStatic
        @Throws(
            SpikeExceptions.ZenleDorException::class,
            SpikeExceptions.SpikeException::class,
            SpikeExceptions.SpikeServerException::class
        )
        @Suppress("DEPRECATION")
        @Deprecated("Use createConnection(context: Context, appId: String, authToken: String, customerEndUserId: String)")
        override suspend fun createConnectionLegacy(context: Context, appId: String, authToken: String, customerEndUserId: String): SpikeConnectionAPIv3 {
            // Same ID pattern and length limit as createConnection, applied to the legacy customer
            // ID.
            if (!customerEndUserId.matches(Regex("[\\w\\-\\.]{1,128}"))) {
                LogV3.e(TAG, "Invalid customerEndUserId detected. It can contain only alphanumeric characters and the '-', '_', '.' symbols (regexp: [\\w\\-\\.]{1,128}).")
                throw SpikeExceptions.SpikeException("Invalid customerEndUserId detected. It can contain only alphanumeric characters and the '-', '_', '.' symbols (regexp: [\\w\\-\\.]{1,128}).")
            }
            // No Success/Failure branching here: any failure surfaces directly as an exception
            // from getSpikeAuthTokenWithOldAPI before a client is built.
            val spikeAuthToken = SpikeConnectionAPIv3Implementation.getSpikeAuthTokenWithOldAPI(appId, authToken, customerEndUserId)
            val zenleDorV3 = ApiClientHolder.zenleDorV3Factory(spikeAuthToken)
            return SpikeConnectionAPIv3Implementation(zenleDorV3, context)
        }

        override fun convertToJson(value: Any): String {
            // Gets a Moshi instance from the holder on each call instead of caching one in the
            // companion.
            val moshi = ApiClientHolder.moshiProvider()
            // An adapter for Any serializes by the runtime type of value, so maps, lists and data
            // objects each produce their own JSON shape.
            return moshi.adapter(Any::class.java).toJson(value)
        }

        override fun setLogCallback(callback: ((LogLevel, String) -> Unit)?) {
            // The callback is stored in LogV3, which also receives the validation errors logged
            // above.
            LogV3.setLogCallback(callback)
        }

        override fun setWrapper(type: String, version: String) {
            // Forwards the wrapper type and version to the function held in ApiClientHolder.
            ApiClientHolder.setWrapperFunction.invoke(type, version)
        }
    }
}
