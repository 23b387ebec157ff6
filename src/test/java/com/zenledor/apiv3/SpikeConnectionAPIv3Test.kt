package com.zenledor.apiv3

import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Temperature
import com.zenledor.SpikeExceptions
import com.zenledor.apiv3.datamodels.ActivityConfig
import com.zenledor.apiv3.datamodels.LogLevel
import com.zenledor.apiv3.datamodels.MetricType
import com.zenledor.apiv3.datamodels.Provider
import com.zenledor.apiv3.datamodels.SleepConfig
import com.zenledor.apiv3.datamodels.StatisticsInterval
import com.zenledor.apiv3.datamodels.StatisticsType
import com.zenledor.apiv3.healthconnect.HealthConnectAvailabilityStatus
import com.zenledor.apiv3.healthconnect.HealthConnectFeature
import com.zenledor.obfuscated.core.ApiClientHolder
import com.zenledor.stubs.ApiStandIn
import com.zenledor.stubs.FakeHealthConnect
import java.time.Instant
import java.time.ZoneOffset.UTC
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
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
class SpikeConnectionAPIv3Test {
    private val key = "k-3f0b8a4e"
    private val context get() = RuntimeEnvironment.getApplication()
    private val from = Instant.parse("2026-12-10T00:00:00Z")
    private val to = Instant.parse("2026-12-12T00:00:00Z")
    private lateinit var api: ApiStandIn
    private lateinit var connection: SpikeConnectionAPIv3

    /**
     * Builds an instant in the test month from a day-and-time string such as "10T08:00:00", read
     * as UTC.
     */
    private fun at(time: String) = Instant.parse("2026-12-${time}Z")
    /**
     * Gives the Health Connect read-permission strings for the given record classes, in argument
     * order.
     */
    private fun read(vararg types: kotlin.reflect.KClass<out Record>) = types.map { HealthPermission.getReadPermission(it) }

    @Before
    fun setUp() {
        // The expected daily buckets begin at midnight UTC. Setting the default zone first keeps
        // those expectations independent of the machine's own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        FakeHealthConnect.reset()
        api = ApiStandIn(mapOf("1001" to key)).apply { start() }
        ApiClientHolder.baseUrl = api.url
        connection = runBlocking { SpikeConnectionAPIv3.createConnection(context, 1001, ApiStandIn.hmacSha256Hex(key, "user-1"), "user-1") }
        // Skin temperature is left out here, so that its test can grant the permission and add its
        // record after the integration is enabled.
        FakeHealthConnect.grantedPermissions += read(StepsRecord::class, DistanceRecord::class, ExerciseSessionRecord::class,
            SleepSessionRecord::class, HeartRateRecord::class, HeightRecord::class, WeightRecord::class)
        val m = Metadata.unknownRecordingMethod()
        runBlocking {
            // There is one steps record on each day of the window. The overnight sleep session
            // from the first day into the second contains both heart-rate samples, which the sleep
            // test relies on.
            FakeHealthConnect.client.insertRecords(listOf<Record>(
                StepsRecord(at("10T08:00:00"), UTC, at("10T09:00:00"), UTC, 1000, m),
                StepsRecord(at("11T09:00:00"), UTC, at("11T10:00:00"), UTC, 2000, m),
                DistanceRecord(at("10T08:00:00"), UTC, at("10T09:00:00"), UTC, Length.meters(3000.0), m),
                ExerciseSessionRecord(at("10T08:00:00"), UTC, at("10T09:00:00"), UTC, m, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, "run"),
                SleepSessionRecord(at("10T23:00:00"), UTC, at("11T06:00:00"), UTC, m, "night", null, emptyList()),
                HeartRateRecord(at("11T02:00:00"), UTC, at("11T02:10:00"), UTC,
                    listOf(HeartRateRecord.Sample(at("11T02:00:00"), 48), HeartRateRecord.Sample(at("11T02:05:00"), 52)), m),
                HeightRecord(at("10T07:00:00"), UTC, Length.meters(1.8), m),
                WeightRecord(at("10T07:00:00"), UTC, Mass.kilograms(80.0), m),
            ))
        }
        // The integration is enabled last, once the permissions and records are in place.
        // theIntegrationFollowsHealthConnectAvailability starts by expecting it to report enabled.
        connection.enableHealthConnectIntegration()
    }

    @After
    fun tearDown() = api.shutdown()

    @Test
    fun getStatisticsGivesStepsPerDay() {
        val statistics = runBlocking { connection.getStatistics(setOf(StatisticsType.STEPS), from, to, StatisticsInterval.DAY, null) }
        // There is one bucket per day, in time order: 1000 steps on the first day and 2000 on the
        // second. Each bucket's start is that day's midnight.
        assertEquals(listOf(1000.0, 2000.0), statistics.map { it.value })
        assertEquals(listOf(from, at("11T00:00:00")), statistics.map { it.start })
        // convertToJson is expected to write the statistic type under "type" by its enum name.
        assertTrue(SpikeConnectionAPIv3.convertToJson(statistics).contains("\"type\":\"STEPS\""))
    }

    @Test
    fun getRecordsActivitiesSleepAndUserProperties() = runBlocking {
        val records = connection.getRecords(setOf(MetricType.STEPS_TOTAL), from, to, null)
        // getRecords is expected to give one record per steps record, with the value stored under
        // the lowercase metric key.
        assertEquals(listOf(1000.0, 2000.0), records.map { it.metrics!!["steps_total"] })

        val activities = connection.getActivities(ActivityConfig(includeMetricTypes = setOf(MetricType.STEPS_TOTAL, MetricType.DISTANCE_TOTAL)), from, to, null)
        // The single activity is the running session. Its 1000 steps and 3000 metres come from the
        // steps and distance records in the same hour, while the second day's 2000 steps lie
        // outside it.
        assertEquals(mapOf("steps_total" to 1000.0, "distance_total" to 3000.0), activities.single().metrics)

        val sleep = connection.getSleep(SleepConfig(setOf(MetricType.HEARTRATE_MIN)), from, to, null)
        // The lowest heart-rate sample inside the sleep session is min(48, 52) = 48.
        assertEquals(48.0, sleep.single().metrics!!["heartrate_min"])

        val person = connection.getUserProperties(setOf(MetricType.HEIGHT, MetricType.WEIGHT))
        // Height is expected in metres and weight in kilograms, the same units they were inserted
        // with.
        assertEquals(1.8, person.height)
        assertEquals(80.0, person.weight)
    }

    @Test
    fun skinTemperatureIsReadOnceTheIntegrationIsEnabled() = runBlocking {
        // The permission and record are added after setUp already enabled the integration. They
        // are expected to be picked up without enabling it again.
        FakeHealthConnect.grantedPermissions += read(SkinTemperatureRecord::class)
        FakeHealthConnect.client.insertRecords(listOf(SkinTemperatureRecord(at("10T01:00:00"), UTC, at("10T07:00:00"), UTC,
            Metadata.unknownRecordingMethod(), emptyList(), Temperature.celsius(33.5), 0)))
        val records = connection.getRecords(setOf(MetricType.SKIN_TEMPERATURE), from, to, null)
        // The record has a baseline of 33.5 °C and no deltas, and that baseline is the single
        // value expected.
        assertEquals(listOf(33.5), records.map { it.metrics!!["skin_temperature"] })
    }

    @Test
    fun userInfoIntegrationUrlAndTheLegacyConnection() = runBlocking {
        assertEquals("user-1", connection.getUserInfo().applicationUserId)
        // The init URL only has to contain the provider's lowercase path segment.
        assertTrue(connection.getIntegrationInitUrl(Provider.GARMIN).contains("providers/garmin/"))
        @Suppress("DEPRECATION")
        val legacy = SpikeConnectionAPIv3.createConnectionLegacy(context, "1001", key, "user-2")
        assertEquals("user-2", legacy.getUserInfo().applicationUserId)
    }

    @Test
    fun eachGetRefusesTypesItCannotAnswerWithoutARequest() {
        val before = api.received.size
        // Each lambda asks a call for a type it does not serve: GENDER for records and activities,
        // and a steps total for sleep and for user properties.
        val refusals = listOf<suspend () -> Any>(
            { connection.getRecords(setOf(MetricType.GENDER), from, to, null) },
            { connection.getActivities(ActivityConfig(includeMetricTypes = setOf(MetricType.GENDER)), from, to, null) },
            { connection.getSleep(SleepConfig(setOf(MetricType.STEPS_TOTAL)), from, to, null) },
            { connection.getUserProperties(setOf(MetricType.STEPS_TOTAL)) },
        )
        // Each call runs in its own runBlocking inside assertThrows, so every refusal is checked
        // separately.
        refusals.forEach { assertThrows(SpikeExceptions.SpikeException::class.java) { runBlocking { it() } } }
        assertEquals(before, api.received.size)
    }

    @Test
    fun theIntegrationFollowsHealthConnectAvailability() {
        assertTrue(connection.isHealthConnectIntegrationEnabled())
        connection.disableHealthConnectIntegration()
        assertFalse(connection.isHealthConnectIntegrationEnabled())
        // INSTALLED is expected even though the integration was just disabled, so availability
        // does not depend on that switch.
        assertEquals(HealthConnectAvailabilityStatus.INSTALLED, connection.checkHealthConnectAvailability())
        mapOf(
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED to HealthConnectAvailabilityStatus.UPDATE_REQUIRED,
            HealthConnectClient.SDK_UNAVAILABLE to HealthConnectAvailabilityStatus.NOT_INSTALLED,
        ).forEach { (sdkStatus, status) ->
            FakeHealthConnect.sdkStatus = sdkStatus
            // For each unavailable SDK status, the matching availability is expected, and enabling
            // the integration must throw.
            assertEquals(status, connection.checkHealthConnectAvailability())
            assertThrows(SpikeExceptions.SpikeHealthConnectNotAvailableException::class.java) { connection.enableHealthConnectIntegration() }
        }
        // Expected to start a view intent for the Health Connect app's store listing, sent to the
        // store package.
        connection.openHealthConnectInstallation()
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.android.vending", intent.`package`)
        assertTrue(intent.dataString!!.startsWith("market://details?id=com.google.android.apps.healthdata"))
    }

    @Test
    fun thePermissionManager() = runBlocking {
        val manager = connection.getHealthConnectPermissionManager()!!
        val steps = read(StepsRecord::class).toSet()
        // Asking for steps statistics needs only the steps read permission.
        assertEquals(steps, manager.getPermissions(statisticsTypes = setOf(StatisticsType.STEPS)))
        // With enhanced permissions, exercise-session reading is added for steps. With background
        // delivery, the background-read permission is added too.
        assertEquals(steps + read(ExerciseSessionRecord::class) + HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND,
            manager.getPermissions(statisticsTypes = setOf(StatisticsType.STEPS), includeEnhancedPermissions = true, includeBackgroundDelivery = true))
        // Once the background-read feature is reported unavailable, that permission is left out
        // even when background delivery is asked for. Skin temperature stays available.
        FakeHealthConnect.featureStatus[HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND] = HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
        assertEquals(steps, manager.getPermissions(statisticsTypes = setOf(StatisticsType.STEPS), includeBackgroundDelivery = true))
        assertFalse(manager.isFeatureAvailable(HealthConnectFeature.READ_HEALTH_DATA_IN_BACKGROUND))
        assertTrue(manager.isFeatureAvailable(HealthConnectFeature.FEATURE_SKIN_TEMPERATURE))
        // The manager is expected to report exactly what the fake has granted, and revoking is
        // expected to empty that set.
        assertEquals(FakeHealthConnect.grantedPermissions.toSet(), manager.getGrantedPermissions())
        manager.revokeAllPermissions()
        assertTrue(manager.getGrantedPermissions().isEmpty())
    }

    @Test
    fun logLinesAndWrapperHeaders() {
        val lines = mutableListOf<Pair<LogLevel, String>>()
        // The log callback and the wrapper are set on the companion, so they outlive this test.
        // The finally block resets both.
        SpikeConnectionAPIv3.setLogCallback { level, line -> lines += level to line }
        SpikeConnectionAPIv3.setWrapper("react-native", "9.9.9")
        try {
            // With the integration disabled, getStatistics is expected to log at DEBUG and still
            // send a request. The headers of that last request must carry the wrapper's type and
            // version.
            connection.disableHealthConnectIntegration()
            runBlocking { connection.getStatistics(setOf(StatisticsType.STEPS), from, to, StatisticsInterval.DAY, null) }
            assertTrue(lines.any { it.first == LogLevel.DEBUG && it.second.contains("Health Connect not enabled") })
            val headers = api.received.last().headers
            assertEquals("react-native", headers["x-spike-sdk-type"])
            assertEquals("9.9.9", headers["x-spike-sdk-wrapper-version"])
        } finally {
            SpikeConnectionAPIv3.setLogCallback(null)
            // Resets the wrapper to type android with an empty version.
            SpikeConnectionAPIv3.setWrapper("android", "")
        }
    }

    @Test
    fun aWrongSignatureIsRefused() {
        val refused = assertThrows(SpikeExceptions.ZenleDorException::class.java) {
            runBlocking { SpikeConnectionAPIv3.createConnection(context, 1001, "bad", "user-1") }
        }
        assertEquals(401, refused.httpCode)
    }
}
