/*
 * Runs a SpikeConnection against Health Connect records inserted through FakeHealthConnect, with
 * the ApiStandIn server answering API calls and a MockWebServer as the callback target. setUp must
 * run in its order: reset the fake, start the API, point ApiClientHolder at it, open the
 * connection, grant every type's permissions, then insert one fixed day of records. The tests then
 * check the processed value for each data type, delivery of posted data to the callback, refusals
 * for missing permissions, a backward window and a closed connection, and permission and
 * availability handling.
 */
package com.zenledor

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord.Stage
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.model.SpikeData
import com.zenledor.model.SpikeDataType
import com.zenledor.network.response.ActivitiesStreamResponseData
import com.zenledor.network.response.ActivitySummaryResponseData
import com.zenledor.network.response.BodyResponseData
import com.zenledor.network.response.BreathingResponseData
import com.zenledor.network.response.CaloriesResponseData
import com.zenledor.network.response.DistanceResponseData
import com.zenledor.network.response.GlucoseResponseData
import com.zenledor.network.response.HeartRateResponseData
import com.zenledor.network.response.OxygenSaturationResponseData
import com.zenledor.network.response.SleepResponseData
import com.zenledor.network.response.StepsIntradayResponseData
import com.zenledor.network.response.StepsResponseData
import com.zenledor.obfuscated.core.ApiClientHolder
import com.zenledor.stubs.ApiStandIn
import com.zenledor.stubs.FakeHealthConnect
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset.UTC
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpikeConnectionDataTest {
    /**
     * A getter, so each use reads the current Robolectric application rather than one captured
     * when the test object is built.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The window covers 00:00 to 23:00 UTC of one day, so the 22:00 calorie record fits inside it
     * while the sleep session starts the evening before.
     */
    private val from = OffsetDateTime.parse("2026-12-10T00:00:00Z")
    private val to = OffsetDateTime.parse("2026-12-10T23:00:00Z")
    private val allTypes = listOf(
        SpikeDataTypes.ACTIVITIES_STREAM, SpikeDataTypes.ACTIVITIES_SUMMARY, SpikeDataTypes.BODY, SpikeDataTypes.BREATHING,
        SpikeDataTypes.CALORIES, SpikeDataTypes.DISTANCE, SpikeDataTypes.GLUCOSE, SpikeDataTypes.HEART_RATE,
        SpikeDataTypes.OXYGEN_SATURATION, SpikeDataTypes.SLEEP, SpikeDataTypes.STEPS, SpikeDataTypes.STEPS_INTRADAY,
    )
    private lateinit var api: ApiStandIn
    private lateinit var callback: MockWebServer
    private lateinit var connection: SpikeConnection

    /**
     * Prepends a fixed year and month and appends Z, so at("10T08:00:00") is 08:00 UTC on day 10
     * and at("09T23:00:00") is 23:00 the day before.
     */
    private fun at(time: String) = Instant.parse("2026-12-${time}Z")

    @Before
    fun setUp() {
        // Fixes the default zone so that any grouping by the device zone lines up with the UTC
        // offsets used by the records.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // FakeHealthConnect keeps its records, permissions and status across tests, so each test
        // starts by clearing them.
        FakeHealthConnect.reset()
        api = ApiStandIn(mapOf("app1" to "plain-key")).apply { start() }
        // Must be set before createConnection, because that call already talks to the API to get a
        // token and a session.
        ApiClientHolder.baseUrl = api.url
        callback = MockWebServer().apply { start() }
        connection = runBlocking { SpikeConnection.createConnection(context, "app1", "plain-key", "user-1", callback.url("/hook").toString()) }
        // Grants every type's required permissions, so a later extraction only fails where a test
        // removes one.
        allTypes.forEach { FakeHealthConnect.grantedPermissions += connection.getRequiredHealthPermissionsMetadata(it) }
        val m = Metadata.manualEntry()
        runBlocking {
            // One manual-entry record set serves every type, and each expected value in the first
            // test is derived from these records.
            FakeHealthConnect.client.insertRecords(listOf<Record>(
                StepsRecord(at("10T08:00:00"), UTC, at("10T09:00:00"), UTC, 1000, m),
                StepsRecord(at("10T12:00:00"), UTC, at("10T12:30:00"), UTC, 500, m),
                ExerciseSessionRecord(at("10T08:00:00"), UTC, at("10T09:00:00"), UTC, m, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, "run"),
                DistanceRecord(at("10T08:00:00"), UTC, at("10T09:00:00"), UTC, Length.meters(5000.0), m),
                TotalCaloriesBurnedRecord(at("10T00:00:00"), UTC, at("10T22:00:00"), UTC, Energy.kilocalories(2000.0), m),
                ActiveCaloriesBurnedRecord(at("10T08:00:00"), UTC, at("10T09:00:00"), UTC, Energy.kilocalories(400.0), m),
                HeartRateRecord(at("10T08:00:00"), UTC, at("10T09:00:00"), UTC,
                    listOf(100L, 140L, 160L).mapIndexed { i, bpm -> HeartRateRecord.Sample(at("10T08:0$i:00"), bpm) }, m),
                HeartRateRecord(at("10T02:00:00"), UTC, at("10T02:10:00"), UTC, listOf(HeartRateRecord.Sample(at("10T02:05:00"), 50)), m),
                HeartRateVariabilityRmssdRecord(at("10T03:00:00"), UTC, 40.0, m),
                RestingHeartRateRecord(at("10T06:00:00"), UTC, 55, m),
                SleepSessionRecord(at("09T23:00:00"), UTC, at("10T07:00:00"), UTC, m, "night", null, listOf(
                    Stage(at("09T23:00:00"), at("10T01:00:00"), SleepSessionRecord.STAGE_TYPE_LIGHT),
                    Stage(at("10T01:00:00"), at("10T03:00:00"), SleepSessionRecord.STAGE_TYPE_DEEP),
                    Stage(at("10T03:00:00"), at("10T04:00:00"), SleepSessionRecord.STAGE_TYPE_REM),
                )),
                OxygenSaturationRecord(at("10T04:00:00"), UTC, Percentage(95.0), m),
                OxygenSaturationRecord(at("10T10:00:00"), UTC, Percentage(99.0), m),
                BloodGlucoseRecord(at("10T09:00:00"), UTC, m, BloodGlucose.milligramsPerDeciliter(100.0)),
                RespiratoryRateRecord(at("10T03:00:00"), UTC, 14.0, m),
                RespiratoryRateRecord(at("10T05:00:00"), UTC, 16.0, m),
                WeightRecord(at("10T07:30:00"), UTC, Mass.kilograms(80.0), m),
                HeightRecord(at("10T07:30:00"), UTC, Length.meters(1.8), m),
            ))
        }
    }

    @After
    fun tearDown() {
        api.shutdown()
        callback.shutdown()
    }

    /**
     * Blocks on extractData so each test reads like plain calls; start can be moved past to to
     * test a backward window.
     */
    private fun <T : SpikeData> extract(type: SpikeDataType<T>, start: OffsetDateTime = from) =
        runBlocking { connection.extractData(type, start, to) }

    @Test
    fun extractDataAnswersTheProcessedRecordsOfEachType() {
        // mapOf keeps insertion order, and the expected list below is matched to this order by
        // position, so a new type needs its value added at the same index.
        val checks = mapOf<SpikeDataType<SpikeData>, (Any) -> Any?>(
            SpikeDataTypes.STEPS to { (it as StepsResponseData).value },
            SpikeDataTypes.STEPS_INTRADAY to { (it as StepsIntradayResponseData).value },
            SpikeDataTypes.SLEEP to { (it as SleepResponseData).deep },
            SpikeDataTypes.HEART_RATE to { (it as HeartRateResponseData).maxHeartRate },
            SpikeDataTypes.GLUCOSE to { (it as GlucoseResponseData).avgValue },
            SpikeDataTypes.DISTANCE to { (it as DistanceResponseData).value },
            SpikeDataTypes.CALORIES to { (it as CaloriesResponseData).value },
            SpikeDataTypes.BREATHING to { (it as BreathingResponseData).avgValue },
            SpikeDataTypes.OXYGEN_SATURATION to { (it as OxygenSaturationResponseData).avg },
            SpikeDataTypes.BODY to { (it as BodyResponseData).bodyData?.weightKg?.value },
            SpikeDataTypes.ACTIVITIES_SUMMARY to { (it as ActivitySummaryResponseData).steps },
            SpikeDataTypes.ACTIVITIES_STREAM to { (it as ActivitiesStreamResponseData).distance },
        )
        // Traced from setUp: steps 1000+500=1500; deep sleep 01:00–03:00 is 7200 seconds; max
        // heart rate 160; breathing (14+16)/2=15; oxygen (95+99)/2=97; calories 2000 from the
        // total record, not the 400 active. Int and Double must match each field's boxed type, or
        // assertEquals fails even when the numbers agree.
        val expected = listOf(1500, 1500, 7200, 160.0, 100.0, 5000, 2000, 15, 97.0, 80.0, 1500, 5000)
        checks.entries.zip(expected).forEach { (check, value) ->
            val data = extract(check.key)
            // single() also requires exactly one entry per type for this window; the type's
            // toString labels a failure.
            assertEquals(check.key.toString(), value, check.value(data.entries!!.single()))
            // Every response must carry the connection's Spike user id as its end user.
            assertEquals(connection.getSpikeUserId(), data.endUserId)
        }
    }

    @Test
    fun extractAndPostDataDeliversTheProcessedDataToTheCallbackUrl() {
        // One queued response per post in the loop below, so each request gets an answer.
        repeat(2) { callback.enqueue(MockResponse()) }
        listOf(SpikeDataTypes.STEPS to "\"value\":1500", SpikeDataTypes.SLEEP to "\"deep\":7200").forEach { (type, expected) ->
            val job = runBlocking { connection.extractAndPostData(type, from, to) }
            assertEquals(callback.url("/hook").toString(), job.callbackUrl)
            assertTrue(job.notificationId.isNotBlank() && job.payloadSize > 0)
            // takeRequest waits up to five seconds and returns null on timeout, which !! turns
            // into a failure; the body must contain the processed value, not raw records.
            assertTrue(callback.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8().contains(expected))
        }
    }

    @Test
    fun extractDataRefusesMissingPermissionsABackwardWindowAndAClosedConnection() {
        // Only glucose loses its permission, so only the GLUCOSE extraction below is refused.
        FakeHealthConnect.grantedPermissions -= HealthPermission.getReadPermission(BloodGlucoseRecord::class)
        assertThrows(SpikeExceptions.SpikePermissionsNotGrantedException::class.java) { extract(SpikeDataTypes.GLUCOSE) }
        // A start two days after to makes the window run backward.
        assertThrows(SpikeExceptions.SpikeInvalidDateRangeException::class.java) { extract(SpikeDataTypes.STEPS, to.plusDays(2)) }
        connection.close()
        // After close, extraction fails with the closed-connection exception.
        assertThrows(SpikeExceptions.SpikeConnectionIsClosedException::class.java) { extract(SpikeDataTypes.STEPS) }
        // Posting after close is expected to fail with the invalid callback URL exception, not the
        // closed one.
        assertThrows(SpikeExceptions.SpikeInvalidCallbackUrlException::class.java) { runBlocking { connection.extractAndPostData(SpikeDataTypes.STEPS, from, to) } }
    }

    @Test
    fun permissionsAreReportedCheckedAndRevoked() {
        val steps = setOf(HealthPermission.getReadPermission(StepsRecord::class))
        // STEPS needs just one permission, the read permission for StepsRecord.
        assertEquals(steps, connection.getRequiredHealthPermissionsMetadata(SpikeDataTypes.STEPS))
        assertTrue(runBlocking { connection.hasHealthPermissionsGranted(steps) })
        runBlocking { connection.revokeAllPermissions() }
        // Revoking clears every permission granted in setUp, not just the steps one, so the check
        // below turns false.
        assertTrue(FakeHealthConnect.grantedPermissions.isEmpty())
        assertFalse(runBlocking { connection.hasHealthPermissionsGranted(steps) })
    }

    @Test
    fun healthConnectAvailabilityAndSettings() {
        // The reset fake reports INSTALLED; SDK_UNAVAILABLE must map to NOT_INSTALLED.
        assertEquals(HealthConnectAvailability.INSTALLED, connection.getHealthConnectAvailability())
        FakeHealthConnect.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        assertEquals(HealthConnectAvailability.NOT_INSTALLED, connection.getHealthConnectAvailability())
        connection.manageHealthConnect()
        // manageHealthConnect starts an activity, and Robolectric's shadow records it, so its
        // action can be checked.
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(context).nextStartedActivity.action)
    }
}
