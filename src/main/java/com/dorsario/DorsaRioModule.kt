/*
 * A React Native module that forwards JavaScript calls to two health-data client APIs, the v2
 * SpikeConnection and the v3 SpikeConnectionAPIv3. Each call runs on an IO coroutine and looks up
 * its connection by the string id it was created with, in one of two concurrent maps. It turns JS
 * arrays, maps, epoch millis or ISO strings into library types, then settles the promise with a
 * plain value or a JSON string. Permission requests switch to the main thread, register a one-off
 * activity result launcher and suspend until the result arrives. Log lines from either API reach
 * JavaScript as device events. A connection id must be created before other calls use it, and a
 * close call removes it.
 */
package com.dorsario

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.dorsario.createConnection as createConnectionV2
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.zenledor.SpikeConnection
import com.zenledor.SpikeExceptions
import com.zenledor.SpikeLogger
import com.zenledor.apiv3.SpikeConnectionAPIv3
import com.zenledor.apiv3.datamodels.ActivityConfig
import com.zenledor.apiv3.datamodels.MetricType
import com.zenledor.apiv3.datamodels.Provider
import com.zenledor.apiv3.datamodels.SleepConfig
import com.zenledor.apiv3.datamodels.StatisticsFilter
import com.zenledor.apiv3.datamodels.StatisticsType
import com.zenledor.apiv3.datamodels.utils.ActivityAdditionalDataUtils
import com.zenledor.apiv3.datamodels.utils.ActivityTagUtils
import com.zenledor.apiv3.datamodels.utils.MetricTypeUtils
import com.zenledor.apiv3.datamodels.utils.StatisticsIntervalUtils
import com.zenledor.apiv3.datamodels.utils.StatisticsTypeUtils
import com.zenledor.apiv3.healthconnect.HealthConnectAvailabilityStatus
import com.zenledor.apiv3.healthconnect.HealthConnectFeature
import com.zenledor.apiv3.healthconnect.HealthConnectPermissionManager
import com.zenledor.model.SpikeData
import com.zenledor.model.SpikeWebhookJob
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Registers without a LifecycleOwner, so the entry stays in the registry until unregister is
 * called; launchPermissionRequest does this from inside the callback.
 */
internal fun <I, O : Any> ComponentActivity.registerActivityResultLauncher(
    contract: ActivityResultContract<I, O?>,
    callback: ActivityResultCallback<O?>
): ActivityResultLauncher<I> {
    // A fresh random key gives two overlapping requests separate registry entries instead of one
    // shared key.
    val uuid = UUID.randomUUID().toString()

    return activityResultRegistry.register(uuid, contract, callback)
}

/**
 * Throws DateTimeParseException on text that is not an ISO-8601 instant; run() rejects that with
 * the generic "SpikeException" code.
 */
internal fun convertIsoStringToInstant(isoString: String): Instant {
    return Instant.parse(isoString)
}

/**
 * The module's only state is the scope and the two connection maps, which live as long as the
 * module instance.
 */
class DorsaRioModule(internal val reactApplicationContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactApplicationContext) {

    /**
     * Every call runs here and settles its promise itself; a failed call does not cancel the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * v2 connections keyed by the caller's uuid. The map is concurrent because calls run at the
     * same time on IO threads. Storing an id that is already present replaces the earlier
     * connection.
     */
    private val connections = ConcurrentHashMap<String, SpikeConnection>()

    /**
     * A separate namespace for v3 connections, so one id can name a v2 and a v3 connection at
     * once, and each close method looks only in its own map.
     */
    private val connectionsV3 = ConcurrentHashMap<String, SpikeConnectionAPIv3>()

    init {
        // These are calls on the class itself rather than on a connection, made once for each
        // module instance.
        SpikeConnectionAPIv3.setWrapper(WRAPPER_TYPE, WRAPPER_VERSION)
        // The v3 log belongs to no connection, so its events carry no connection id.
        SpikeConnectionAPIv3.setLogCallback { level, message -> sendLog(null, level.value, message) }
    }

    /**
     * The name JavaScript uses to reach this module among the native modules.
     */
    override fun getName(): String = "DorsaRio"

    /**
     * Cancels the coroutines of calls still in flight before the module is torn down.
     */
    override fun invalidate() {
        scope.cancel()
        super.invalidate()
    }

    /**
     * Each level becomes its lowercase name, and the uuid is attached to every event, so JS can
     * tell which v2 connection logged a line.
     */
    internal fun createLogger(uuid: String): SpikeLogger = object : SpikeLogger {
        override fun debug(message: String) = sendLog(uuid, "debug", message)
        override fun info(message: String) = sendLog(uuid, "info", message)
        override fun warn(message: String) = sendLog(uuid, "warn", message)
        override fun error(message: String) = sendLog(uuid, "error", message)
    }

    /**
     * Internal so the createConnection extension in the companion file can store into the private
     * map.
     */
    internal fun addConnection(connection: SpikeConnection, uuid: String) {
        connections[uuid] = connection
    }

    // v2 (SpikeConnection): dates are epoch millis, data types the strings of toSpikeDataType.

    /** Resolves with [uuid], the id the other calls take; the logger's events carry it from the start. */
    @ReactMethod
    fun createConnection(useLogger: Boolean, uuid: String, appId: String, authToken: String, customerEndUserId: String, callbackUrl: String?, promise: Promise) =
        run(promise) { createConnectionV2(useLogger, uuid, appId, authToken, customerEndUserId, callbackUrl ?: "", promise) }

    /**
     * The v2 getters all go through v2(), so an unknown or closed id rejects with
     * SpikeConnectionIsClosedException before the library is touched.
     */
    @ReactMethod
    fun getAppId(connectionId: String, promise: Promise) = call(promise) { v2(connectionId).getAppId() }

    @ReactMethod
    fun getCustomerUserId(connectionId: String, promise: Promise) = call(promise) { v2(connectionId).getCustomerUserId() }

    @ReactMethod
    fun getSpikeUserId(connectionId: String, promise: Promise) = call(promise) { v2(connectionId).getSpikeUserId() }

    @ReactMethod
    fun getPostbackUrl(connectionId: String, promise: Promise) = call(promise) { v2(connectionId).getPostbackUrl() }

    /**
     * from and to arrive as JS numbers of epoch millis. toDateTime drops any fraction (1500.9
     * becomes 1500 ms) and places the instant in the device's zone.
     */
    @ReactMethod
    fun extractData(connectionId: String, dataType: String, from: Double, to: Double, promise: Promise) =
        call(promise) { v2(connectionId).extractData(dataType.toSpikeDataType(), from.toDateTime(), to.toDateTime()).toJson() }

    /**
     * Same argument handling as extractData. The result goes through whichever private toJson
     * extension below matches its type.
     */
    @ReactMethod
    fun extractAndPostData(connectionId: String, dataType: String, from: Double, to: Double, promise: Promise) =
        call(promise) { v2(connectionId).extractAndPostData(dataType.toSpikeDataType(), from.toDateTime(), to.toDateTime()).toJson() }

    /**
     * The library's availability is reduced to "installed" or "notInstalled" by the mapper in
     * SpikeMappers.
     */
    @ReactMethod
    fun getHealthConnectAvailability(connectionId: String, promise: Promise) =
        call(promise) { v2(connectionId).getHealthConnectAvailability().toStringType() }

    /**
     * The metadata object is serialised whole by the library's JSON converter.
     */
    @ReactMethod
    fun getRequiredHealthPermissionsMetadata(connectionId: String, dataType: String, promise: Promise) =
        call(promise) { toJson(v2(connectionId).getRequiredHealthPermissionsMetadata(dataType.toSpikeDataType())) }

    /** Resolves with the granted permissions (a JSON array) once the activity result arrives. */
    @ReactMethod
    fun requestReadAuthorization(permissions: ReadableArray, promise: Promise) =
        call(promise) { launchPermissionRequest(SpikeConnection.requestReadAuthorization(), permissions.strings().toSet()) }

    /**
     * Duplicate permission strings collapse in toSet before the check.
     */
    @ReactMethod
    fun hasHealthPermissionsGranted(connectionId: String, permissions: ReadableArray, promise: Promise) =
        call(promise) { v2(connectionId).hasHealthPermissionsGranted(permissions.strings().toSet()) }

    /**
     * The block returns null, so the promise resolves with null once the revoke call returns.
     */
    @ReactMethod
    fun revokeAllPermissions(connectionId: String, promise: Promise) = call(promise) { v2(connectionId).revokeAllPermissions(); null }

    @ReactMethod
    fun manageHealthConnect(connectionId: String, promise: Promise) = call(promise) { v2(connectionId).manageHealthConnect(); null }

    /**
     * The id is removed from the map before close runs. A second close, or any later call on that
     * id, therefore rejects as a closed connection, and so does closing an id that was never
     * stored.
     */
    @ReactMethod
    fun close(connectionId: String, promise: Promise) =
        call(promise) { (connections.remove(connectionId) ?: throw SpikeExceptions.SpikeConnectionIsClosedException).close(); null }

    // v3 (SpikeConnectionAPIv3): dates are ISO-8601 instants, types and tags their `value` strings,
    // results JSON from convertToJson.

    @ReactMethod
    fun createConnectionV3(uuid: String, applicationId: Int, signature: String, endUserId: String, promise: Promise) =
        call(promise) { addConnectionV3(uuid, SpikeConnectionAPIv3.createConnection(reactApplicationContext, applicationId, signature, endUserId)) }

    /**
     * Same flow as createConnectionV3, but it uses the deprecated credential-based factory; both
     * resolve with the uuid that addConnectionV3 returns.
     */
    @Suppress("DEPRECATION")
    @ReactMethod
    fun createConnectionLegacyV3(uuid: String, appId: String, authToken: String, customerEndUserId: String, promise: Promise) =
        call(promise) { addConnectionV3(uuid, SpikeConnectionAPIv3.createConnectionLegacy(reactApplicationContext, appId, authToken, customerEndUserId)) }

    /**
     * from and to are ISO instants, and interval is the string form that StatisticsIntervalUtils
     * parses. A missing or null filter passes null to the library.
     */
    @ReactMethod
    fun getStatistics(connectionId: String, types: ReadableArray, from: String, to: String, interval: String, filter: ReadableMap?, promise: Promise) =
        call(promise) {
            // The type strings are gathered into a set, so repeats in the JS array are sent once.
            toJson(v3(connectionId).getStatistics(types.strings().mapTo(mutableSetOf()) { StatisticsTypeUtils.fromValue(it) },
                convertIsoStringToInstant(from), convertIsoStringToInstant(to), StatisticsIntervalUtils.fromValue(interval), filter?.toFilter()))
        }

    /**
     * Records share getStatistics' date and filter handling, with the types parsed as MetricType
     * values.
     */
    @ReactMethod
    fun getRecords(connectionId: String, types: ReadableArray, from: String, to: String, filter: ReadableMap?, promise: Promise) =
        call(promise) { toJson(v3(connectionId).getRecords(types.metricTypes(), convertIsoStringToInstant(from), convertIsoStringToInstant(to), filter?.toFilter())) }

    /**
     * config uses the same {includeAdditionalData?, includeMetricTypes?} shape as the mapper at
     * the end of this file.
     */
    @ReactMethod
    fun getActivities(connectionId: String, config: ReadableMap, from: String, to: String, filter: ReadableMap?, promise: Promise) =
        call(promise) { toJson(v3(connectionId).getActivities(config.toActivityConfig(), convertIsoStringToInstant(from), convertIsoStringToInstant(to), filter?.toFilter())) }

    /**
     * config takes only includeMetricTypes; see toSleepConfig.
     */
    @ReactMethod
    fun getSleep(connectionId: String, config: ReadableMap, from: String, to: String, filter: ReadableMap?, promise: Promise) =
        call(promise) { toJson(v3(connectionId).getSleep(config.toSleepConfig(), convertIsoStringToInstant(from), convertIsoStringToInstant(to), filter?.toFilter())) }

    /**
     * Only the metric types are passed; there is no date range.
     */
    @ReactMethod
    fun getUserProperties(connectionId: String, types: ReadableArray, promise: Promise) =
        call(promise) { toJson(v3(connectionId).getUserProperties(types.metricTypes())) }

    /**
     * Resolves with the library's user info serialised to JSON.
     */
    @ReactMethod
    fun getUserInfo(connectionId: String, promise: Promise) = call(promise) { toJson(v3(connectionId).getUserInfo()) }

    /**
     * provider must equal some Provider's value exactly, or toProvider rejects with "Unknown
     * provider".
     */
    @ReactMethod
    fun getIntegrationInitUrl(connectionId: String, provider: String, promise: Promise) =
        call(promise) { v3(connectionId).getIntegrationInitUrl(provider.toProvider()) }

    /**
     * Enabling is what makes a permission manager available to the permission calls further down.
     */
    @ReactMethod
    fun enableHealthConnectIntegration(connectionId: String, promise: Promise) =
        call(promise) { v3(connectionId).enableHealthConnectIntegration(); null }

    /**
     * After this, permissionManager() may find no manager and reject with its "has to be enabled"
     * message.
     */
    @ReactMethod
    fun disableHealthConnectIntegration(connectionId: String, promise: Promise) =
        call(promise) { v3(connectionId).disableHealthConnectIntegration(); null }

    /**
     * Resolves with a boolean.
     */
    @ReactMethod
    fun isHealthConnectIntegrationEnabled(connectionId: String, promise: Promise) =
        call(promise) { v3(connectionId).isHealthConnectIntegrationEnabled() }

    /**
     * Unlike the v2 mapping, the v3 one has an "updateRequired" state as well.
     */
    @ReactMethod
    fun checkHealthConnectAvailability(connectionId: String, promise: Promise) =
        call(promise) { v3(connectionId).checkHealthConnectAvailability().toStringType() }

    /**
     * Resolves with null after the library call returns.
     */
    @ReactMethod
    fun openHealthConnectInstallation(connectionId: String, promise: Promise) =
        call(promise) { v3(connectionId).openHealthConnectInstallation(); null }

    // v3 permission manager (the Health Connect integration must be enabled).

    @ReactMethod
    fun getPermissions(
        connectionId: String, statisticsTypes: ReadableArray?, metricTypes: ReadableArray?, activityConfigs: ReadableArray?,
        sleepConfigs: ReadableArray?, includeEnhancedPermissions: Boolean, includeBackgroundDelivery: Boolean, promise: Promise
    ) = call(promise) {
        // Each omitted or null group becomes an empty set here, whereas enableBackgroundDelivery
        // passes null through.
        toJson(permissionManager(connectionId).getPermissions(statisticsTypes?.statisticsTypes().orEmpty(), metricTypes?.metricTypes().orEmpty(),
            activityConfigs?.activityConfigs().orEmpty(), sleepConfigs?.sleepConfigs().orEmpty(), includeEnhancedPermissions, includeBackgroundDelivery))
    }

    /**
     * Resolves with the granted permissions serialised to JSON.
     */
    @ReactMethod
    fun getGrantedPermissions(connectionId: String, promise: Promise) =
        call(promise) { toJson(permissionManager(connectionId).getGrantedPermissions()) }

    /** Resolves with the granted permissions (a JSON array) once the activity result arrives. */
    @ReactMethod
    fun requestPermissions(connectionId: String, permissions: ReadableArray, promise: Promise) =
        call(promise) { launchPermissionRequest(permissionManager(connectionId).getRequestPermissionResultContract(), permissions.strings().toSet()) }

    /** [feature] is a HealthConnectFeature name, e.g. "READ_HEALTH_DATA_IN_BACKGROUND". */
    @ReactMethod
    fun isFeatureAvailable(connectionId: String, feature: String, promise: Promise) =
        call(promise) { permissionManager(connectionId).isFeatureAvailable(HealthConnectFeature.valueOf(feature)) }

    /**
     * React methods are looked up by name, so this needs a name apart from the v2
     * revokeAllPermissions. It goes through the permission manager rather than the connection.
     */
    @ReactMethod
    fun revokeAllPermissionsV3(connectionId: String, promise: Promise) =
        call(promise) { permissionManager(connectionId).revokeAllPermissions(); null }

    // v3 background delivery.

    @ReactMethod
    fun enableBackgroundDelivery(
        connectionId: String, statisticsTypes: ReadableArray?, metricTypes: ReadableArray?, activityConfigs: ReadableArray?,
        sleepConfigs: ReadableArray?, promise: Promise
    ) = call(promise) {
        // An omitted group is passed as null rather than an empty set, so the library can tell
        // "not given" from "none".
        v3(connectionId).enableBackgroundDelivery(statisticsTypes?.statisticsTypes(), metricTypes?.metricTypes(),
            activityConfigs?.activityConfigs(), sleepConfigs?.sleepConfigs())
        // The library's return value, if any, is not sent back; the promise resolves with null.
        null
    }

    /**
     * Resolves with null once delivery is turned off.
     */
    @ReactMethod
    fun disableBackgroundDelivery(connectionId: String, promise: Promise) =
        call(promise) { v3(connectionId).disableBackgroundDelivery(); null }

    /**
     * When the library has no config, the promise resolves with null instead of the JSON text
     * "null".
     */
    @ReactMethod
    fun getBackgroundDeliveryConfig(connectionId: String, promise: Promise) =
        call(promise) { v3(connectionId).getBackgroundDeliveryConfig()?.let(::toJson) }

    /**
     * The same remove-then-close order and closed-id rejection as the v2 close.
     */
    @ReactMethod
    fun closeV3(connectionId: String, promise: Promise) =
        call(promise) { (connectionsV3.remove(connectionId) ?: throw SpikeExceptions.SpikeConnectionIsClosedException).close(); null }

    // Plumbing.

    /**
     * An id that is not (or no longer) kept answers like a closed connection: the caller has to
     * make a new one, which is what SpikeConnectionIsClosedException tells.
     */
    private fun v2(connectionId: String): SpikeConnection =
        connections[connectionId] ?: throw SpikeExceptions.SpikeConnectionIsClosedException

    /**
     * Same lookup rule as v2(), but against the v3 map only.
     */
    private fun v3(connectionId: String): SpikeConnectionAPIv3 =
        connectionsV3[connectionId] ?: throw SpikeExceptions.SpikeConnectionIsClosedException

    /**
     * Returns the id so that call() resolves the create promise with it. An existing entry under
     * the same id is replaced.
     */
    private fun addConnectionV3(uuid: String, connection: SpikeConnectionAPIv3): String {
        connectionsV3[uuid] = connection
        return uuid
    }

    /**
     * A null manager is read as the Health Connect integration being disabled.
     */
    private fun permissionManager(connectionId: String): HealthConnectPermissionManager =
        v3(connectionId).getHealthConnectPermissionManager()
            ?: throw SpikeExceptions.SpikeException("Health Connect integration has to be enabled before getting permission manager.")

    /** Runs [block], which settles [promise]; whatever it throws rejects it. */
    private fun run(promise: Promise, block: suspend () -> Unit) {
        // The coroutine does not wait for the caller, so the React method returns at once and the
        // promise settles later.
        scope.launch {
            // The try wraps only block, so a failure in it reaches exactly one of the two rejects
            // below.
            try {
                block()
            } catch (e: SpikeExceptions) {
                // Library exceptions reject with a code from mapException, so JS can branch on the
                // code.
                promise.reject(e.mapException(), e.message)
            } catch (e: Throwable) {
                // Any other throwable, such as a parse error or a bad enum name, rejects with the
                // generic code. When the message is null, the exception's toString stands in for
                // it.
                promise.reject("SpikeException", e.message ?: e.toString())
            }
        }
    }

    /** Resolves [promise] with what [block] returns. */
    private fun call(promise: Promise, block: suspend () -> Any?) = run(promise) { promise.resolve(block()) }

    /**
     * Launches [contract] from the current activity and suspends until its result arrives. The
     * launcher is unregistered then, so each request leaves nothing behind in the registry.
     */
    private suspend fun launchPermissionRequest(contract: ActivityResultContract<Set<String>, Set<String>>, permissions: Set<String>): String =
        withContext(Dispatchers.Main) {
            // There must be a current activity and it must be a ComponentActivity, since only that
            // class has an activity result registry.
            val activity = reactApplicationContext.currentActivity as? ComponentActivity
                ?: throw SpikeExceptions.SpikeException("No current activity to request permissions from")
            // The coroutine stays suspended until the callback below resumes it with the result.
            suspendCancellableCoroutine { continuation ->
                lateinit var launcher: ActivityResultLauncher<Set<String>>
                // The cast only widens the output to nullable, which the registration helper's
                // signature needs; at runtime the generic types are erased.
                @Suppress("UNCHECKED_CAST")
                launcher = activity.registerActivityResultLauncher(contract as ActivityResultContract<Set<String>, Set<String>?>) { granted ->
                    launcher.unregister()
                    // A null result, as when the user backs out, resolves as an empty JSON array.
                    continuation.resume(toJson(granted.orEmpty()))
                }
                // Launching runs inside withContext(Main), alongside the registration, because
                // both work through the activity.
                launcher.launch(permissions)
            }
        }

    /**
     * A log line goes to JavaScript as a [LOG_EVENT] device event whose payload is a JSON string
     * ({"connectionId", "level", "message"}), which both bridge and bridgeless hosts pass on. With no
     * running React instance the line is dropped, and emitting never fails the call that logs.
     */
    private fun sendLog(connectionId: String?, level: String, message: String) {
        // Checked first so that no log line is emitted to a context without a running instance.
        if (!reactApplicationContext.hasActiveReactInstance()) return
        // runCatching discards any emit failure, so logging never throws into the library code
        // that logged.
        runCatching {
            // getJSModule may give null; the safe call then skips the emit.
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit(LOG_EVENT, toJson(mapOf("connectionId" to connectionId, "level" to level, "message" to message)))
        }
    }

    /**
     * LOG_EVENT is the event name JS subscribes to. The wrapper type and version are reported to
     * the v3 library in init.
     */
    companion object {
        const val LOG_EVENT = "DorsaRioLog"
        const val WRAPPER_TYPE = "react-native"
        const val WRAPPER_VERSION = "1.0.0"
    }
}

/**
 * Every JSON result in this module goes through the v3 library's own converter.
 */
private fun toJson(value: Any): String = SpikeConnectionAPIv3.convertToJson(value)

/**
 * toLong truncates toward zero, so 1000.7 becomes 1000 ms, which the next step turns into a
 * date-time in the device's zone.
 */
private fun Double.toDateTime(): OffsetDateTime = toLong().millisToOffsetDateTime()

/**
 * Keeps the zone offset in the text, for example "+02:00" or "Z".
 */
private fun OffsetDateTime.iso(): String = format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/** SpikeData as a map with ISO date strings (Moshi has no OffsetDateTime adapter); null fields are left out. */
private fun SpikeData.toJson(): String = toJson(
    mapOf(
        "dateFrom" to dateFrom?.iso(), "dateTo" to dateTo?.iso(), "endUserId" to endUserId, "sources" to sources,
        "collectedAt" to collectedAt?.iso(), "entries" to entries,
    )
)

/**
 * dataType goes back to its v2 string name, and every date here is formatted without a null check.
 */
private fun SpikeWebhookJob.toJson(): String = toJson(
    mapOf(
        "notificationId" to notificationId, "dataType" to dataType.toStringType(), "payloadSize" to payloadSize,
        "callbackUrl" to callbackUrl, "dateFrom" to dateFrom.iso(), "dateTo" to dateTo.iso(),
        "collectedAt" to collectedAt.iso(), "submittedAt" to submittedAt.iso(),
    )
)

/**
 * Has no else branch, so the when must name every availability status.
 */
private fun HealthConnectAvailabilityStatus.toStringType(): String = when (this) {
    HealthConnectAvailabilityStatus.INSTALLED -> "installed"
    HealthConnectAvailabilityStatus.UPDATE_REQUIRED -> "updateRequired"
    HealthConnectAvailabilityStatus.NOT_INSTALLED -> "notInstalled"
}

/**
 * Keeps the JS order and duplicates; the callers that build sets remove the repeats.
 */
private fun ReadableArray.strings(): List<String> = (0 until size()).map { getString(it) }

/**
 * Reads each element as a map, in order, for the config parsers below.
 */
private fun ReadableArray.maps(): List<ReadableMap> = (0 until size()).map { getMap(it) }

/**
 * Treats a missing key and an explicit null alike, so optional fields can be left out or set to
 * null.
 */
private fun ReadableMap.array(key: String): ReadableArray? = if (hasKey(key) && !isNull(key)) getArray(key) else null

/**
 * These four helpers collect into sets, so repeated entries in a JS array count once.
 */
private fun ReadableArray.statisticsTypes(): Set<StatisticsType> = strings().mapTo(mutableSetOf()) { StatisticsTypeUtils.fromValue(it) }

private fun ReadableArray.metricTypes(): Set<MetricType> = strings().mapTo(mutableSetOf()) { MetricTypeUtils.fromValue(it) }

private fun ReadableArray.activityConfigs(): Set<ActivityConfig> = maps().mapTo(mutableSetOf()) { it.toActivityConfig() }

private fun ReadableArray.sleepConfigs(): Set<SleepConfig> = maps().mapTo(mutableSetOf()) { it.toSleepConfig() }

/**
 * A linear scan comparing each Provider's value string. The match is case-sensitive, and a miss
 * throws a SpikeException naming the value.
 */
private fun String.toProvider(): Provider =
    Provider.values().firstOrNull { it.value == this } ?: throw SpikeExceptions.SpikeException("Unknown provider: $this")

/** {excludeManual?, providers?, activityTags?}, as StatisticsFilter. */
private fun ReadableMap.toFilter(): StatisticsFilter = StatisticsFilter(
    excludeManual = hasKey("excludeManual") && !isNull("excludeManual") && getBoolean("excludeManual"),
    providers = array("providers")?.strings()?.mapTo(mutableSetOf()) { it.toProvider() },
    activityTags = array("activityTags")?.strings()?.mapTo(mutableSetOf()) { ActivityTagUtils.fromValue(it) },
)

/** {includeAdditionalData?, includeMetricTypes?}, as ActivityConfig. */
private fun ReadableMap.toActivityConfig(): ActivityConfig = ActivityConfig(
    includeAdditionalData = array("includeAdditionalData")?.strings()?.mapTo(mutableSetOf()) {
        // Here fromValue can give null, and an unknown name then rejects the whole call.
        ActivityAdditionalDataUtils.fromValue(it) ?: throw SpikeExceptions.SpikeException("Unknown activity additional data: $it")
    },
    includeMetricTypes = array("includeMetricTypes")?.metricTypes(),
)

/** {includeMetricTypes?}, as SleepConfig. */
private fun ReadableMap.toSleepConfig(): SleepConfig = SleepConfig(includeMetricTypes = array("includeMetricTypes")?.metricTypes())
