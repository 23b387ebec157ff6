// An example that plays the React Native host of DorsaRioModule under Robolectric: a BridgeReactContext over
// the application, a ComponentActivity as the current activity, and PromiseImpl for each call. It starts the
// stand-ins (the health-data API on localhost and the in-memory Health Connect), seeds yesterday's steps, heart
// rate and sleep, then goes through the module as JavaScript would and prints what each promise settles with.
// Run it with: mvn -q test -Dtest=DorsaRioExample
package com.dorsario.example

import androidx.activity.ComponentActivity
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.dorsario.DorsaRioModule
import com.dorsario.DorsaRioPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.zenledor.obfuscated.core.ApiClientHolder
import com.zenledor.stubs.ApiStandIn
import com.zenledor.stubs.FakeHealthConnect
import java.lang.reflect.Proxy
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DorsaRioExample {
    private val signingKey = "6a1f9c2e-3b4d-4e5f-9a8b-7c6d5e4f3a2b"

    @Test
    fun run() {
        val api = ApiStandIn(mapOf("1001" to signingKey)).apply { start() }
        ApiClientHolder.baseUrl = api.url
        val webhook = MockWebServer().apply { enqueue(MockResponse()); start() }
        seedYesterday()

        // The host: a running React instance whose device-event emitter prints what JavaScript would get.
        val context = object : BridgeReactContext(RuntimeEnvironment.getApplication()) {
            override fun hasActiveReactInstance() = true
            override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
                type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, args -> println("  event ${args.last()}") })
        }
        context.onHostResume(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        val module = DorsaRioPackage().createNativeModules(context).single() as DorsaRioModule

        val day = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault())
        val from = day.toInstant().toEpochMilli().toDouble()
        val to = day.plusDays(1).minusSeconds(1).toInstant().toEpochMilli().toDouble()
        call("createConnection") { module.createConnection(false, "v2", "1001", signingKey, "user-1", webhook.url("/hook").toString(), it) }
        call("extractData steps") { module.extractData("v2", "steps", from, to, it) }
        call("extractAndPostData heart") { module.extractAndPostData("v2", "heart", from, to, it) }
        println("webhook received: ${webhook.takeRequest(5, TimeUnit.SECONDS)?.body?.readUtf8()}")
        call("createConnectionV3") { module.createConnectionV3("v3", 1001, ApiStandIn.hmacSha256Hex(signingKey, "user-1"), "user-1", it) }
        call("enableHealthConnectIntegration") { module.enableHealthConnectIntegration("v3", it) }
        call("getStatistics steps") {
            module.getStatistics("v3", JavaOnlyArray.of("steps"), day.toInstant().toString(), day.plusDays(1).toInstant().toString(), "day", null, it)
        }
        call("getAppId of a closed connection") { module.close("v2", PromiseImpl(Callback { }, Callback { })); module.getAppId("v2", it) }
        api.shutdown()
        webhook.shutdown()
    }

    /** Calls the module and prints how the promise settles: PromiseImpl resolves through its callback; its reject
     * builds React Native's native map, which the JVM lacks, so a rejection is printed where the module hands it. */
    private fun call(name: String, call: (Promise) -> Unit) {
        val settled = CountDownLatch(1)
        val promise = object : PromiseImpl(Callback { println("$name resolved: ${it.firstOrNull()}"); settled.countDown() }, null) {
            override fun reject(code: String, message: String?) {
                println("$name rejected: $code ($message)")
                settled.countDown()
            }
        }
        call(promise)
        check(settled.await(30, TimeUnit.SECONDS)) { "$name did not settle" }
    }

    private fun seedYesterday() {
        val day = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault())
        fun at(hour: Long) = day.plusHours(hour).toInstant()
        val offset = day.offset
        FakeHealthConnect.reset()
        FakeHealthConnect.grantedPermissions += listOf(StepsRecord::class, HeartRateRecord::class, HeartRateVariabilityRmssdRecord::class,
            RestingHeartRateRecord::class, SleepSessionRecord::class).map { HealthPermission.getReadPermission(it) }
        runBlocking {
            FakeHealthConnect.insertFrom("com.example.watch", listOf<Record>(
                StepsRecord(at(8), offset, at(9), offset, 4200, Metadata.manualEntry()),
                StepsRecord(at(17), offset, at(18), offset, 3100, Metadata.manualEntry()),
                HeartRateRecord(at(8), offset, at(9), offset, listOf(HeartRateRecord.Sample(at(8), 72), HeartRateRecord.Sample(at(8).plusSeconds(1800), 128)), Metadata.manualEntry()),
                SleepSessionRecord(at(-1), offset, at(6), offset, Metadata.manualEntry(), "night", null, listOf(
                    SleepSessionRecord.Stage(at(-1), at(2), SleepSessionRecord.STAGE_TYPE_LIGHT),
                    SleepSessionRecord.Stage(at(2), at(6), SleepSessionRecord.STAGE_TYPE_DEEP))),
            ))
        }
    }
}
