package com.dorsario

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.zenledor.apiv3.SpikeConnectionAPIv3
import com.zenledor.obfuscated.core.ApiClientHolder
import com.zenledor.stubs.ApiStandIn
import com.zenledor.stubs.FakeHealthConnect
import java.lang.reflect.Proxy
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** The module as a React Native host calls it: each call's promise, and the log events JavaScript gets. */
@RunWith(RobolectricTestRunner::class)
class DorsaRioModuleTest {
    private val key = "3f0c2a1e-5b6d-4c7e-8f90-123456789abc"
    private val standIn = ApiStandIn(mapOf("1001" to key))
    private val callbackServer = MockWebServer()
    private val events = CopyOnWriteArrayList<Map<*, *>>()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: ComponentActivity
    private lateinit var module: DorsaRioModule

    private val readSteps = HealthPermission.getReadPermission(StepsRecord::class)

    @Before
    fun setUp() {
        FakeHealthConnect.reset()
        standIn.start()
        ApiClientHolder.baseUrl = standIn.url
        callbackServer.start()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The host's part: a running React instance whose device-event emitter records what JavaScript would get.
        val context = object : BridgeReactContext(app) {
            override fun hasActiveReactInstance() = true
            override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
                type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                    if (method.name == "emit" && args[0] == DorsaRioModule.LOG_EVENT) events += json(args[1]) as Map<*, *>
                    null
                })
        }
        context.onHostResume(activity)
        module = DorsaRioModule(context)
    }

    @After
    fun tearDown() {
        standIn.shutdown()
        callbackServer.shutdown()
        SpikeConnectionAPIv3.setLogCallback(null)
        SpikeConnectionAPIv3.setWrapper("android", "")
    }

    @Test
    fun v2ConnectionInfoLogEventsAndClose() {
        val callbackUrl = callbackServer.url("/hook").toString()
        assertEquals("c1", ok { module.createConnection(true, "c1", "1001", key, "user-1", callbackUrl, it) })
        assertEquals("1001", ok { module.getAppId("c1", it) })
        assertEquals("user-1", ok { module.getCustomerUserId("c1", it) })
        assertEquals("user-1", standIn.endUser(ok { module.getSpikeUserId("c1", it) } as String)?.customerUserId)
        assertEquals(callbackUrl, ok { module.getPostbackUrl("c1", it) })
        assertTrue(events.contains(mapOf("connectionId" to "c1", "level" to "info", "message" to "Getting app id")))

        assertNull(ok { module.close("c1", it) })
        assertEquals("SpikeConnectionIsClosedException", rejected { module.getAppId("c1", it) })
        assertEquals("SpikeConnectionIsClosedException", rejected { module.extractData("unknown", "steps", 0.0, 1.0, it) })
    }

    @Test
    fun v2ExtractDataAndExtractAndPostData() {
        val day = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault())
        val offset = day.offset
        FakeHealthConnect.insertFrom("com.example.watch", listOf(
            StepsRecord(day.at(8).toInstant(), offset, day.at(9).toInstant(), offset, 1200, Metadata.manualEntry()),
            StepsRecord(day.at(12).toInstant(), offset, day.at(13).toInstant(), offset, 300, Metadata.manualEntry()),
            HeartRateRecord(day.at(8).toInstant(), offset, day.at(9).toInstant(), offset,
                listOf(HeartRateRecord.Sample(day.at(8).toInstant(), 70), HeartRateRecord.Sample(day.at(8).plusMinutes(30).toInstant(), 90)),
                Metadata.manualEntry()),
        ))
        FakeHealthConnect.grantedPermissions += listOf(StepsRecord::class, HeartRateRecord::class, HeartRateVariabilityRmssdRecord::class, RestingHeartRateRecord::class)
            .map { HealthPermission.getReadPermission(it) }
        val callbackUrl = callbackServer.url("/hook").toString()
        ok { module.createConnection(false, "c2", "1001", key, "user-2", callbackUrl, it) }
        val from = day.toInstant().toEpochMilli().toDouble()
        val to = day.at(23).toInstant().toEpochMilli().toDouble()

        val steps = json(ok { module.extractData("c2", "steps", from, to, it) }) as Map<*, *>
        assertEquals(1500, (steps["entries"] as List<*>).sumOf { ((it as Map<*, *>)["value"] as Number).toInt() })
        assertTrue((steps["dateFrom"] as String).startsWith(day.toLocalDate().toString()))

        callbackServer.enqueue(MockResponse())
        val job = json(ok { module.extractAndPostData("c2", "heart", from, to, it) }) as Map<*, *>
        assertEquals("heart", job["dataType"])
        assertEquals(callbackUrl, job["callbackUrl"])
        assertEquals(1, callbackServer.requestCount)
    }

    @Test
    fun v2HealthConnectAndPermissions() {
        ok { module.createConnection(false, "c3", "1001", key, "user-3", null, it) }
        assertEquals("installed", ok { module.getHealthConnectAvailability("c3", it) })
        assertEquals(listOf(readSteps), json(ok { module.getRequiredHealthPermissionsMetadata("c3", "steps", it) }))
        assertEquals(false, ok { module.hasHealthPermissionsGranted("c3", JavaOnlyArray.of(readSteps), it) })
        FakeHealthConnect.grantedPermissions += readSteps
        assertEquals(true, ok { module.hasHealthPermissionsGranted("c3", JavaOnlyArray.of(readSteps), it) })
        assertNull(ok { module.revokeAllPermissions("c3", it) })
        assertTrue(FakeHealthConnect.grantedPermissions.isEmpty())
        assertNull(ok { module.manageHealthConnect("c3", it) })
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun permissionRequestsResolveWhenTheActivityResultArrives() {
        assertEquals(listOf(readSteps), json(answerPermissionRequest { module.requestReadAuthorization(JavaOnlyArray.of(readSteps), it) }))

        ok { module.createConnectionV3("p", 1001, ApiStandIn.hmacSha256Hex(key, "user-p"), "user-p", it) }
        ok { module.enableHealthConnectIntegration("p", it) }
        assertEquals(listOf(readSteps), json(answerPermissionRequest { module.requestPermissions("p", JavaOnlyArray.of(readSteps), it) }))
    }

    @Test
    fun v3ConnectionHealthConnectIntegrationAndPermissionManager() {
        assertEquals("v3", ok { module.createConnectionV3("v3", 1001, ApiStandIn.hmacSha256Hex(key, "user-4"), "user-4", it) })
        assertEquals("legacy", ok { module.createConnectionLegacyV3("legacy", "1001", key, "user-4", it) })
        assertEquals("installed", ok { module.checkHealthConnectAvailability("v3", it) })
        assertEquals(false, ok { module.isHealthConnectIntegrationEnabled("v3", it) })
        assertEquals("SpikeException", rejected { module.getGrantedPermissions("v3", it) })

        assertNull(ok { module.enableHealthConnectIntegration("v3", it) })
        assertEquals(true, ok { module.isHealthConnectIntegrationEnabled("v3", it) })
        val permissions = ok {
            module.getPermissions("v3", JavaOnlyArray.of("steps"), JavaOnlyArray.of("heartrate_resting"), null,
                JavaOnlyArray.of(JavaOnlyMap()), false, false, it)
        }
        assertEquals(setOf(readSteps, HealthPermission.getReadPermission(RestingHeartRateRecord::class),
            HealthPermission.getReadPermission(SleepSessionRecord::class)), (json(permissions) as List<*>).toSet())
        FakeHealthConnect.grantedPermissions += readSteps
        assertEquals(listOf(readSteps), json(ok { module.getGrantedPermissions("v3", it) }))
        assertEquals(true, ok { module.isFeatureAvailable("v3", "FEATURE_SKIN_TEMPERATURE", it) })
        assertNull(ok { module.revokeAllPermissionsV3("v3", it) })
        assertTrue(FakeHealthConnect.grantedPermissions.isEmpty())
        assertNull(ok { module.openHealthConnectInstallation("v3", it) })
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("market://details?id=com.google.android.apps.healthdata"))
        assertNull(ok { module.disableHealthConnectIntegration("v3", it) })
        assertEquals(false, ok { module.isHealthConnectIntegrationEnabled("v3", it) })
    }

    @Test
    fun v3QueriesResolveWithJson() {
        val day = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault())
        val (offset, m) = day.offset to Metadata.unknownRecordingMethod()
        FakeHealthConnect.grantedPermissions += listOf(StepsRecord::class, ExerciseSessionRecord::class, SleepSessionRecord::class,
            HeartRateRecord::class, HeightRecord::class).map { HealthPermission.getReadPermission(it) }
        FakeHealthConnect.insertFrom("com.example.watch", listOf(
            StepsRecord(day.at(8).toInstant(), offset, day.at(9).toInstant(), offset, 1000, m),
            ExerciseSessionRecord(day.at(8).toInstant(), offset, day.at(9).toInstant(), offset, m, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, "run"),
            SleepSessionRecord(day.at(1).toInstant(), offset, day.at(6).toInstant(), offset, m, "night", null, emptyList()),
            HeartRateRecord(day.at(2).toInstant(), offset, day.at(3).toInstant(), offset, listOf(HeartRateRecord.Sample(day.at(2).toInstant(), 48)), m),
            HeightRecord(day.at(7).toInstant(), offset, Length.meters(1.8), m),
        ))
        ok { module.createConnectionV3("q", 1001, ApiStandIn.hmacSha256Hex(key, "user-q"), "user-q", it) }
        ok { module.enableHealthConnectIntegration("q", it) }
        val (from, to) = day.toInstant().toString() to day.plusDays(1).toInstant().toString()
        val steps = JavaOnlyArray.of("steps_total")

        val statistics = json(ok { module.getStatistics("q", JavaOnlyArray.of("steps"), from, to, "day", null, it) }) as List<*>
        assertEquals(listOf("STEPS" to 1000.0), statistics.map { (it as Map<*, *>)["type"] to it["value"] })
        assertEquals(listOf(1000.0), metrics(ok { module.getRecords("q", steps, from, to, null, it) }, "steps_total"))
        assertEquals("[]", ok { module.getRecords("q", steps, from, to, JavaOnlyMap.of("providers", JavaOnlyArray.of("garmin")), it) })
        assertEquals(listOf(1000.0), metrics(ok { module.getActivities("q", JavaOnlyMap.of("includeMetricTypes", steps), from, to, null, it) }, "steps_total"))
        val sleep = JavaOnlyMap.of("includeMetricTypes", JavaOnlyArray.of("heartrate_min"))
        assertEquals(listOf(48.0), metrics(ok { module.getSleep("q", sleep, from, to, JavaOnlyMap.of("excludeManual", true), it) }, "heartrate_min"))
        assertEquals(1.8, (json(ok { module.getUserProperties("q", JavaOnlyArray.of("height"), it) }) as Map<*, *>)["height"])
        assertEquals("user-q", (json(ok { module.getUserInfo("q", it) }) as Map<*, *>)["application_user_id"])
        assertTrue((ok { module.getIntegrationInitUrl("q", "garmin", it) } as String).contains("providers/garmin/"))
    }

    @Test
    fun v3BackgroundDeliveryAndClose() {
        ok { module.createConnectionV3("b", 1001, ApiStandIn.hmacSha256Hex(key, "user-b"), "user-b", it) }
        val activities = JavaOnlyArray.of(JavaOnlyMap.of("includeMetricTypes", JavaOnlyArray.of("steps_total")))
        assertNull(ok { module.enableBackgroundDelivery("b", JavaOnlyArray.of("steps"), null, activities, null, it) })
        assertEquals(mapOf("statistics" to listOf("STEPS"), "activities" to listOf(mapOf("includeMetricTypes" to listOf("STEPS_TOTAL")))),
            json(ok { module.getBackgroundDeliveryConfig("b", it) }))
        assertNull(ok { module.disableBackgroundDelivery("b", it) })
        assertNull(ok { module.getBackgroundDeliveryConfig("b", it) })
        assertNull(ok { module.closeV3("b", it) })
        assertEquals("SpikeConnectionIsClosedException", rejected { module.getUserInfo("b", it) })
    }

    @Test
    fun v3LogLinesReachJavaScriptWithoutAConnectionId() {
        assertEquals("SpikeException", rejected { module.createConnectionV3("bad", 1001, "x", "not valid", it) })
        assertTrue(events.any { it["level"] == "error" && "connectionId" !in it && (it["message"] as String).contains("Invalid endUserId") })
    }

    // Host plumbing.

    private fun ZonedDateTime.at(hour: Int) = plusHours(hour.toLong())

    private fun metrics(records: Any?, metric: String) = (json(records) as List<*>).map { ((it as Map<*, *>)["metrics"] as Map<*, *>)[metric] }

    private fun json(value: Any?): Any? = ApiStandIn.parseJson(value as String)

    private fun ok(call: (Promise) -> Unit): Any? = settle(call).let {
        assertNull("rejected with ${it.code}: ${it.message}", it.code)
        it.value
    }

    private fun rejected(call: (Promise) -> Unit): String? = settle(call).code

    private fun settle(call: (Promise) -> Unit): RecordingPromise = RecordingPromise().also { call(it); await { it.settled } }

    /** Starts the request, answers the permission dialog with all it asked for granted, and returns what resolved. */
    private fun answerPermissionRequest(call: (Promise) -> Unit): Any? {
        val promise = RecordingPromise().also(call)
        var dialog: ShadowActivity.IntentForResult? = null
        await { shadowOf(activity).nextStartedActivityForResult.also { dialog = it } != null }
        val asked = dialog!!.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        shadowOf(activity).receiveResult(dialog!!.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { PackageManager.PERMISSION_GRANTED }))
        await { promise.settled }
        assertNull(promise.code)
        return promise.value
    }

    /** Runs the main looper (the module's permission requests use it) until [done]. */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** A Promise that records how it settled (PromiseImpl.reject needs React Native's native libraries). */
    private class RecordingPromise : Promise {
        @Volatile var settled = false
        var value: Any? = null
        var code: String? = null
        var message: String? = null

        override fun resolve(value: Any?) { this.value = value; settled = true }
        override fun reject(code: String, message: String?) { this.code = code; this.message = message; settled = true }
        override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
        override fun reject(throwable: Throwable) = reject("EUNSPECIFIED", throwable.message)
        override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(throwable)
        override fun reject(code: String, userInfo: WritableMap) = reject(code, null as String?)
        override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable)
        override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message)
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code ?: "EUNSPECIFIED", message)
        @Deprecated("Prefer passing a code")
        override fun reject(message: String) = reject("EUNSPECIFIED", message)
    }
}
