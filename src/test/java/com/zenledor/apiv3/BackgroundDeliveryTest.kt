package com.zenledor.apiv3

import android.app.job.JobScheduler
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.zenledor.apiv3.datamodels.BackgroundDeliveryConfig
import com.zenledor.apiv3.datamodels.MetricType
import com.zenledor.apiv3.datamodels.StatisticsType
import com.zenledor.apiv3.healthconnect.BackgroundDeliveryJobService
import com.zenledor.obfuscated.core.ApiClientHolder
import com.zenledor.stubs.ApiStandIn
import com.zenledor.stubs.FakeHealthConnect
import java.time.Instant
import java.time.ZoneOffset.UTC
import java.time.temporal.ChronoUnit.HOURS
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundDeliveryTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each access reads the scheduler again, and every assertion sees the
     * pending jobs as they are at that moment.
     */
    private val pendingJobs get() = context.getSystemService(JobScheduler::class.java)!!.allPendingJobs
    private lateinit var api: ApiStandIn
    private lateinit var connection: SpikeConnectionAPIv3

    @Before
    fun setUp() {
        FakeHealthConnect.reset()
        api = ApiStandIn(mapOf("1001" to "key")).apply { start() }
        ApiClientHolder.baseUrl = api.url
        connection = runBlocking { SpikeConnectionAPIv3.createConnection(context, 1001, ApiStandIn.hmacSha256Hex("key", "user-1"), "user-1") }
    }

    @After
    fun tearDown() = api.shutdown()

    @Test
    fun enablingSchedulesAPeriodicJobAndAnotherConfigReplacesTheFirst() = runBlocking {
        val config = BackgroundDeliveryConfig(setOf(StatisticsType.STEPS), setOf(MetricType.STEPS_TOTAL), null, null)
        connection.enableBackgroundDelivery(config)
        assertEquals(config, connection.getBackgroundDeliveryConfig())
        val job = pendingJobs.single()
        assertTrue(job.isPeriodic)
        assertEquals(BackgroundDeliveryJobService::class.java.name, job.service.className)

        // Only statistics types are passed here. The stored config is expected to carry just
        // these, and the job count must stay at one, so a second enable replaces the job rather
        // than adding one.
        connection.enableBackgroundDelivery(statisticsTypes = setOf(StatisticsType.DISTANCE_TOTAL))
        assertEquals(setOf(StatisticsType.DISTANCE_TOTAL), connection.getBackgroundDeliveryConfig()!!.statistics)
        assertEquals(1, pendingJobs.size)
    }

    @Test
    fun aRunOfTheJobPushesTheKeptConfig() {
        val now = Instant.now()
        FakeHealthConnect.grantedPermissions += HealthPermission.getReadPermission(StepsRecord::class)
        runBlocking {
            // One record of 700 steps ending two hours ago, so it falls inside the 24-hour window
            // queried at the end. The read permission granted above lets the job read it.
            FakeHealthConnect.client.insertRecords(listOf(StepsRecord(now.minus(3, HOURS), UTC, now.minus(2, HOURS), UTC, 700, Metadata.unknownRecordingMethod())))
            connection.enableBackgroundDelivery(BackgroundDeliveryConfig(null, setOf(MetricType.STEPS_TOTAL), null, null))
        }
        val service = Robolectric.setupService(BackgroundDeliveryJobService::class.java)
        // The service is started by hand with no JobParameters and must return true, meaning its
        // work goes on in the coroutine held in run. The test joins that coroutine before checking
        // that the job finished without asking for a reschedule.
        assertTrue(service.onStartJob(null))
        runBlocking { service.run!!.join() }
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)

        val records = runBlocking { connection.getRecords(setOf(MetricType.STEPS_TOTAL), now.minus(24, HOURS), now, null) }
        assertEquals(listOf(700.0), records.map { it.metrics!!["steps_total"] })
    }

    @Test
    fun disablingAndClosingCancelTheJob() = runBlocking {
        val config = BackgroundDeliveryConfig(setOf(StatisticsType.STEPS), null, null, null)
        connection.enableBackgroundDelivery(config)
        connection.disableBackgroundDelivery()
        assertTrue(pendingJobs.isEmpty())
        assertNull(connection.getBackgroundDeliveryConfig())

        connection.enableBackgroundDelivery(config)
        // close is expected to act like disable here: no pending job and no stored config
        // afterwards.
        connection.close()
        assertTrue(pendingJobs.isEmpty())
        assertNull(connection.getBackgroundDeliveryConfig())
    }
}
