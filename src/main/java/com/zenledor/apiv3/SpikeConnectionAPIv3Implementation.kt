/*
 * Implements the v3 connection API on Android. When Health Connect integration is enabled, each
 * statistics, records, activities, sleep and user-properties query first pushes the matching local
 * Health Connect data through a HealthConnectDataPusher built from api and the current manager. It
 * then asks api.providerRecords or api.personInfo for the server-side result. Integration state
 * lives in the two nullable manager fields: enableHealthConnectIntegration fills them and
 * disableHealthConnectIntegration clears healthConnectManager. Background delivery goes to a
 * lazily created BackgroundDataPusher, and the companion obtains an auth token either by signing
 * the user id locally or by sending the key to the server.
 */
package com.zenledor.apiv3

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.health.connect.client.HealthConnectClient
import com.zenledor.SpikeExceptions
import com.zenledor.apiv3.datamodels.ActivityConfig
import com.zenledor.apiv3.datamodels.ActivityTag
import com.zenledor.apiv3.datamodels.BackgroundDeliveryConfig
import com.zenledor.apiv3.datamodels.MetricType
import com.zenledor.apiv3.datamodels.Provider
import com.zenledor.apiv3.datamodels.Record
import com.zenledor.apiv3.datamodels.SleepConfig
import com.zenledor.apiv3.datamodels.Statistic
import com.zenledor.apiv3.datamodels.StatisticsFilter
import com.zenledor.apiv3.datamodels.StatisticsInterval
import com.zenledor.apiv3.datamodels.StatisticsType
import com.zenledor.apiv3.datamodels.UserProperties
import com.zenledor.apiv3.datamodels.utils.areAllAvailableForActivitiesRequest
import com.zenledor.apiv3.datamodels.utils.areAllAvailableForPersonRequest
import com.zenledor.apiv3.datamodels.utils.areAllAvailableForRecordsRequest
import com.zenledor.apiv3.datamodels.utils.areAllAvailableForSleepRequest
import com.zenledor.apiv3.datamodels.utils.getQueryFlags
import com.zenledor.apiv3.datamodels.utils.isAvailableForActivitiesRequest
import com.zenledor.apiv3.datamodels.utils.isAvailableForPersonRequest
import com.zenledor.apiv3.datamodels.utils.isAvailableForRecordsRequest
import com.zenledor.apiv3.datamodels.utils.isAvailableForSleepRequest
import com.zenledor.apiv3.healthconnect.BackgroundDataPusher
import com.zenledor.apiv3.healthconnect.HealthConnectAvailabilityStatus
import com.zenledor.apiv3.healthconnect.HealthConnectDataPusher
import com.zenledor.apiv3.healthconnect.HealthConnectManagerV3
import com.zenledor.apiv3.healthconnect.HealthConnectPermissionManager
import com.zenledor.apiv3.healthconnect.HealthConnectPermissionManagerImplementation
import com.zenledor.apiv3.network.ZenleDorV3
import com.zenledor.apiv3.network.endpoints.ProviderRecordsRequest
import com.zenledor.apiv3.network.endpoints.QueryFlag
import com.zenledor.apiv3.network.endpoints.RecordsConfig
import com.zenledor.apiv3.network.endpoints.StatisticWithInterval
import com.zenledor.apiv3.network.endpoints.UserInfoResponse
import com.zenledor.apiv3.other.LogV3
import com.zenledor.obfuscated.model.Failure
import com.zenledor.obfuscated.model.ZenleDor
import com.zenledor.obfuscated.model.Success
import com.zenledor.utils.SpikeHMACSignatureGenerator
import java.time.Instant

/**
 * Declared open, so it can be subclassed. It holds the network client and an Android Context,
 * which is used for Health Connect, for the background pusher and for starting activities.
 */
internal open class SpikeConnectionAPIv3Implementation(
    private val api: ZenleDorV3,
    private val context: Context
) :
    SpikeConnectionAPIv3 {

    /**
     * Non-null exactly while integration is enabled. isHealthConnectIntegrationEnabled returns
     * this null check, and every data query uses it to decide whether to push local data before
     * querying.
     */
    private var healthConnectManager: HealthConnectManagerV3? = null

    /**
     * Set together with the manager on the first successful enable and returned by
     * getHealthConnectPermissionManager. disableHealthConnectIntegration does not touch it.
     */
    private var healthConnectPermissionManager: HealthConnectPermissionManagerImplementation? = null

    /**
     * Kotlin Lazy: the BackgroundDataPusher is built on the first .value access by any
     * background-delivery call or by close(), and that same instance is reused afterwards.
     */
    private val backgroundDataPusher = lazy {
        BackgroundDataPusher(
            context
        )
    }

    @Throws(SpikeExceptions.SpikeHealthConnectNotAvailableException::class)
    override fun enableHealthConnectIntegration() {
        // Fails before touching any field unless the SDK reports INSTALLED; the thrown exception
        // carries the status, either UPDATE_REQUIRED or NOT_INSTALLED.
        val healthConnectStatus = checkHealthConnectAvailability()
        if (healthConnectStatus != HealthConnectAvailabilityStatus.INSTALLED) throw SpikeExceptions.SpikeHealthConnectNotAvailableException(
            healthConnectStatus
        )
        // A local copy lets the null check smart-cast. If a manager already exists, it and its
        // permission manager are kept, so calling this twice reuses the same instances.
        var healthConnectManager = healthConnectManager

        if (healthConnectManager == null) {
            healthConnectManager = HealthConnectManagerV3(context)

            // The permission manager wraps the manager's client and is stored both on the manager
            // and in this object, so both share one instance.
            val healthConnectPermissionManager =
                HealthConnectPermissionManagerImplementation(healthConnectManager.healthConnectClient)
            healthConnectManager.healthConnectPermissionManager =
                healthConnectPermissionManager
            this.healthConnectPermissionManager = healthConnectPermissionManager
        }
        this.healthConnectManager = healthConnectManager
    }

    override suspend fun getStatistics(
        types: Set<StatisticsType>,
        from: Instant,
        to: Instant,
        interval: StatisticsInterval,
        filter: StatisticsFilter?
    ): List<Statistic> {
        // Pushing comes before the server query. A push exception is logged and rethrown, so in
        // that case no query is made and nothing is returned.
        if (healthConnectManager != null) {
            // The !! is needed because a var property cannot be smart-cast. A new pusher is built
            // on every call.
            val healthConnectDataPusher = HealthConnectDataPusher(api, healthConnectManager!!)

            try {
                healthConnectDataPusher.pushSamplesAndAggregationsForStatisticsFromHealthConnectToSpike(
                    types,
                    from,
                    to
                )
            } catch (ex: Exception) {
                LogV3.e("SpikeConnectionAPIv3", "Exception while pushing HC data: $ex")
                throw ex
            }
        } else {
            // Without integration the server is still queried and returns only what it already
            // holds.
            LogV3.d("SpikeConnectionAPIv3", "Health Connect not enabled. Not sending data to Spike.")
        }

        val providerRecordsRequest = ProviderRecordsRequest(
            startTime = from,
            endTime = to,
            timeZone = java.util.TimeZone.getDefault(),
            null,
            providers = filter?.providers?.toSet(),
            statistics = types.map { StatisticWithInterval(interval, it) }
                .toSet(),
            flags = if (filter?.excludeManual == true) setOf(
                QueryFlag.PREFER_DEVICE_ONLY
            ) else null,
            records = null,
            activityTags = filter?.activityTags?.toSet()
        )

        val providerRecordsResponse = api.providerRecords(providerRecordsRequest)

        // A missing statistics list in the response becomes an empty list.
        return providerRecordsResponse.statistics ?: emptyList()
    }

    @Throws(SpikeExceptions.SpikeException::class)
    override suspend fun getRecords(
        types: Set<MetricType>,
        from: Instant,
        to: Instant,
        filter: StatisticsFilter?
    ): List<Record> {
        // Validation runs before any push or network call. The message names only the offending
        // types, e.g. a set where one type fails isAvailableForRecordsRequest lists just that one.
        if (!types.areAllAvailableForRecordsRequest()) {
            val invalidTypes = types.filter { !it.isAvailableForRecordsRequest }
            throw SpikeExceptions.SpikeException("The following metric type(s) cannot be accessed through getRecords(): $invalidTypes. Please use getActivities(), getSleep() or getUserProperties() instead.")
        }

        if (healthConnectManager != null) {
            val healthConnectDataPusher = HealthConnectDataPusher(api, healthConnectManager!!)

            try {
                healthConnectDataPusher.pushSamplesAndAggregationsForRecordsFromHealthConnectToSpike(
                    types,
                    from,
                    to
                )
            } catch (ex: Exception) {
                LogV3.e("SpikeConnectionAPIv3", "Exception while pushing HC data: $ex")
                throw ex
            }
        } else {
            LogV3.d("SpikeConnectionAPIv3", "Health Connect not enabled. Not sending data to Spike.")
        }

        // Same request shape as getStatistics, but statistics is null and records is limited to
        // the requested metric types.
        val providerRecordsRequest = ProviderRecordsRequest(
            startTime = from,
            endTime = to,
            timeZone = java.util.TimeZone.getDefault(),
            null,
            providers = filter?.providers?.toSet(),
            statistics = null,
            records = RecordsConfig(includeMetricTypes = types),
            flags = if (filter?.excludeManual == true) setOf(
                QueryFlag.PREFER_DEVICE_ONLY
            ) else null,
            activityTags = filter?.activityTags?.toSet()
        )

        val providerRecordsResponse = api.providerRecords(providerRecordsRequest)

        // A missing records list becomes empty.
        return providerRecordsResponse.records ?: emptyList()
    }

    @Throws(SpikeExceptions.SpikeException::class)
    override suspend fun getActivities(
        config: ActivityConfig,
        from: Instant,
        to: Instant,
        filter: StatisticsFilter?
    ): List<Record> {
        // A null includeMetricTypes skips validation and is passed on as null in RecordsConfig.
        if (config.includeMetricTypes != null && !config.includeMetricTypes.areAllAvailableForActivitiesRequest()) {
            val invalidTypes =
                config.includeMetricTypes.filter { !it.isAvailableForActivitiesRequest }
            throw SpikeExceptions.SpikeException("The following metric type(s) cannot be accessed through getActivities(): $invalidTypes. Please use getRecords(), getSleep() or getUserProperties() instead.")
        }

        if (healthConnectManager != null) {
            val healthConnectDataPusher = HealthConnectDataPusher(api, healthConnectManager!!)

            try {
                healthConnectDataPusher.pushActivitiesFromHealthConnectToSpike(
                    config,
                    from,
                    to
                )
            } catch (ex: Exception) {
                LogV3.e("SpikeConnectionAPIv3", "Exception while pushing HC data: $ex")
                throw ex
            }
        } else {
            LogV3.d("SpikeConnectionAPIv3", "Health Connect not enabled. Not sending data to Spike.")
        }

        // The flags accumulate: ACTIVITIES_ONLY always, PREFER_DEVICE_ONLY when excludeManual is
        // true, then whatever getQueryFlags derives from config. The set drops duplicates.
        val flags = mutableSetOf(QueryFlag.ACTIVITIES_ONLY)
        if (filter?.excludeManual == true) flags.add(QueryFlag.PREFER_DEVICE_ONLY)
        flags.addAll(config.getQueryFlags())

        // Routes are always requested and SLEEP-tagged records are always excluded, while the
        // caller's activity tags from the filter still narrow the result.
        val providerRecordsRequest = ProviderRecordsRequest(
            startTime = from,
            endTime = to,
            timeZone = java.util.TimeZone.getDefault(),
            null,
            providers = filter?.providers?.toSet(),
            statistics = null,
            records = RecordsConfig(
                null,
                null,
                includeRoutes = true,
                includeMetricTypes = config.includeMetricTypes
            ),
            flags = flags,
            activityTags = filter?.activityTags?.toSet(),
            excludeActivityTags = setOf(ActivityTag.SLEEP)
        )

        val providerRecordsResponse = api.providerRecords(providerRecordsRequest)

        // The result is read from the activities field of the response, not from records.
        return providerRecordsResponse.activities ?: emptyList()
    }

    @Throws(SpikeExceptions.SpikeException::class)
    override suspend fun getSleep(
        config: SleepConfig,
        from: Instant,
        to: Instant,
        filter: StatisticsFilter?
    ): List<Record> {
        // Same check as getActivities: a null includeMetricTypes is not validated, and any type
        // that fails isAvailableForSleepRequest is listed in the exception.
        if (config.includeMetricTypes != null && !config.includeMetricTypes.areAllAvailableForSleepRequest()) {
            val invalidTypes = config.includeMetricTypes.filter { !it.isAvailableForSleepRequest }
            throw SpikeExceptions.SpikeException("The following metric type(s) cannot be accessed through getSleep(): $invalidTypes. Please use getRecords(), getActivities() or getUserProperties() instead.")
        }

        if (healthConnectManager != null) {
            val healthConnectDataPusher = HealthConnectDataPusher(api, healthConnectManager!!)

            try {
                healthConnectDataPusher.pushSleepFromHealthConnectToSpike(
                    config,
                    from,
                    to
                )
            } catch (ex: Exception) {
                LogV3.e("SpikeConnectionAPIv3", "Exception while pushing HC data: $ex")
                throw ex
            }
        } else {
            LogV3.d("SpikeConnectionAPIv3", "Health Connect not enabled. Not sending data to Spike.")
        }

        // Only INCLUDE_SLEEP_METRICS is set; the filter's excludeManual is not read in this
        // method.
        val flags = mutableSetOf(QueryFlag.INCLUDE_SLEEP_METRICS)

        // activityTags is fixed to SLEEP and WORKOUT is excluded, so providers is the only part of
        // the filter used here.
        val providerRecordsRequest = ProviderRecordsRequest(
            startTime = from,
            endTime = to,
            timeZone = java.util.TimeZone.getDefault(),
            null,
            providers = filter?.providers?.toSet(),
            statistics = null,
            records = RecordsConfig(
                null,
                null,
                includeRoutes = true,
                includeMetricTypes = config.includeMetricTypes
            ),
            flags = flags,
            activityTags = setOf(ActivityTag.SLEEP),
            excludeActivityTags = setOf(ActivityTag.WORKOUT)
        )

        val providerRecordsResponse = api.providerRecords(providerRecordsRequest)

        // Sleep sessions are read from the records field of the response; null becomes empty.
        return providerRecordsResponse.records ?: emptyList()
    }

    @Throws(SpikeExceptions.ZenleDorException::class, SpikeExceptions.SpikeException::class)
    override suspend fun getUserProperties(types: Set<MetricType>): UserProperties {
        // Validation happens before anything is pushed, with the same listing of offending types
        // as the other queries.
        if (!types.areAllAvailableForPersonRequest()) {
            val invalidTypes = types.filter { !it.isAvailableForPersonRequest }
            throw SpikeExceptions.SpikeException("The following metric type(s) cannot be accessed through getUserProperties(): $invalidTypes. Please use getRecords(), getActivities() or getSleep() instead.")
        }

        // The push here takes only the types and no time range, unlike the dated queries.
        if (healthConnectManager == null) LogV3.d("SpikeConnectionAPIv3", "Health Connect not enabled. Not sending data to Spike.")
        else {
            val healthConnectDataPusher = HealthConnectDataPusher(api, healthConnectManager!!)
            try {
                healthConnectDataPusher.pushDatelessSamplesFromHealthConnectToSpike(types)
            } catch (ex: Exception) {
                LogV3.e("SpikeConnectionAPIv3", "Exception while pushing HC data: $ex")
                throw ex
            }
        }

        // personInfo receives no types; the requested set only drives validation and the push.
        val response = api.personInfo()
        return response.person
    }

    /**
     * Returns the path of the response for the provider's value string. Health Connect state plays
     * no part.
     */
    override suspend fun getIntegrationInitUrl(provider: Provider): String {
        val response = api.getProviderIntegrationUrl(provider.value)
        return response.path
    }

    override suspend fun enableBackgroundDelivery(
        config: BackgroundDeliveryConfig
    ) {
        // When starting background delivery on Android, always disable currently running background delivery first
        try {
            // A failure here is logged and swallowed so that enabling still goes ahead.
            disableBackgroundDelivery()
        } catch (ex: Exception) {
            LogV3.e("SpikeConnectionAPIv3", "Error disabling background delivery. Continuing anyway. Error: $ex")
        }

        // The api's auth token is read at the time of this call and handed to the pusher along
        // with the config.
        backgroundDataPusher.value.enableBackgroundUpdatesFor(
            api.authToken,
            config
        )
    }

    override fun openHealthConnectInstallation() {
        // Opens the Health Connect app's store listing with an onboarding url parameter.
        // FLAG_ACTIVITY_NEW_TASK is required because context may not be an Activity.
        val uriString =
            "market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"
        context.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setPackage("com.android.vending")
                data = Uri.parse(uriString)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("overlay", true)
                putExtra("callerId", context.packageName)
            }
        )
    }

    override fun checkHealthConnectAvailability(): HealthConnectAvailabilityStatus {
        val status = HealthConnectClient.getSdkStatus(context)

        // SDK_AVAILABLE maps to INSTALLED and provider-update-required maps to UPDATE_REQUIRED.
        // Every other code, including SDK_UNAVAILABLE, maps to NOT_INSTALLED.
        return when (status) {
            HealthConnectClient.SDK_AVAILABLE -> {
                HealthConnectAvailabilityStatus.INSTALLED
            }

            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                HealthConnectAvailabilityStatus.UPDATE_REQUIRED
            }

            else -> {
                HealthConnectAvailabilityStatus.NOT_INSTALLED
            }
        }
    }

    override fun getHealthConnectPermissionManager(): HealthConnectPermissionManager {
        // Precondition: enableHealthConnectIntegration must have succeeded at least once before
        // this call; otherwise IllegalStateException is thrown.
        if (healthConnectPermissionManager == null) throw IllegalStateException("Health Connect integration has to be enabled before getting permission manager.")
        return healthConnectPermissionManager!!
    }

    @Throws(SpikeExceptions.SpikeHealthConnectNotAvailableException::class)
    override fun disableHealthConnectIntegration() {
        // Disabling also requires Health Connect to be installed. Otherwise it throws, and the
        // manager stays set, so pushes continue.
        val healthConnectStatus = checkHealthConnectAvailability()
        if (healthConnectStatus != HealthConnectAvailabilityStatus.INSTALLED) throw SpikeExceptions.SpikeHealthConnectNotAvailableException(
            healthConnectStatus
        )
        // Only the manager is cleared, so later queries skip the push and go straight to the
        // server.
        healthConnectManager = null
    }

    override fun isHealthConnectIntegrationEnabled(): Boolean {
        return healthConnectManager != null
    }

    override suspend fun disableBackgroundDelivery() {
        // Creates the pusher on first use even if delivery was never enabled.
        backgroundDataPusher.value.disableBackgroundDelivery()
    }

    override suspend fun enableBackgroundDelivery(
        statisticsTypes: Set<StatisticsType>?,
        metricTypes: Set<MetricType>?,
        activityConfigs: Set<ActivityConfig>?,
        sleepConfigs: Set<SleepConfig>?
    ) {
        // Null sets pass through as null fields. Delegating to the config overload means the
        // disable-first step runs here too.
        val config = BackgroundDeliveryConfig(
            statistics = statisticsTypes,
            records = metricTypes,
            activities = activityConfigs,
            sleep = sleepConfigs
        )

        enableBackgroundDelivery(config)
    }

    override suspend fun getBackgroundDeliveryConfig(): BackgroundDeliveryConfig? {
        // Delegates to the background pusher, creating it if it does not exist yet.
        return backgroundDataPusher.value.getBackgroundDeliveryConfig()
    }

    override suspend fun close() {
        // Only background delivery is stopped; Health Connect integration state is left as it is.
        disableBackgroundDelivery()
    }

    @Throws(SpikeExceptions.ZenleDorException::class)
    override suspend fun getUserInfo(): UserInfoResponse {
        // A direct network call; no Health Connect push happens before it.
        return api.userInfo()
    }

    companion object {
        @Throws(SpikeExceptions.ZenleDorException::class, SpikeExceptions.SpikeServerException::class)
        internal suspend fun getSpikeAuthTokenWithOldAPI(
            appId: String,
            signingKey: String,
            customerEndUserId: String
        ): String {
            // Builds its own ZenleDor client, since a companion function has no instance api to
            // use.
            val api = ZenleDor()

            // Only an 8-4-4-4-12 hex key (UUID form, either case) is signed locally. Any other key
            // goes to the server in requestAuthTokenByKey. A Failure result rethrows its error
            // unchanged.
            if (!signingKey.matches(Regex("^[0-9a-fA-F]{8}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{12}$"))) {
                when (val result = api.requestAuthTokenByKey(appId, signingKey, customerEndUserId)) {
                    is Failure -> throw result.error
                    is Success -> return result.data.accessToken
                }
            } else {
                // A UUID-formatted signing key is used to sign the customer end user id locally
                val signatureGenerator = SpikeHMACSignatureGenerator(signingKey)
                val signature = signatureGenerator.sign(customerEndUserId)
                // Only the app id, the signature and the user id are sent; the key itself stays on
                // the device.
                when (val result = api.requestAuthTokenWithSignature(appId, signature, customerEndUserId)) {
                    is Failure -> throw result.error
                    is Success -> return result.data.accessToken
                }
            }
        }
    }
}
