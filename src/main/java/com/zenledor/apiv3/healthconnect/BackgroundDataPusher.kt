package com.zenledor.apiv3.healthconnect

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.zenledor.apiv3.datamodels.BackgroundDeliveryConfig
import com.zenledor.apiv3.other.LogV3
import com.zenledor.obfuscated.core.ApiClientHolder
import com.zenledor.obfuscated.util.SecureStorage
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Background delivery: a periodic JobScheduler job (BackgroundDeliveryJobService) pushes the Health
 * Connect data of the kept config since its previous run. The API token and the config are kept in
 * SecureStorage, so a run in a new process has them; the first run goes back one day.
 */
internal class BackgroundDataPusher(private val context: Context) {
    internal data class State(val authToken: String, val config: BackgroundDeliveryConfig, val since: Instant)

    private val storage by lazy { SecureStorage(context) }
    private val stateAdapter = ApiClientHolder.moshiProvider().adapter(State::class.java)
    private val jobScheduler: JobScheduler get() = context.getSystemService(JobScheduler::class.java)!!

    fun enableBackgroundUpdatesFor(authToken: String, config: BackgroundDeliveryConfig) {
        storage.saveString(STATE_KEY, stateAdapter.toJson(State(authToken, config, Instant.now().minus(1, ChronoUnit.DAYS))))
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, BackgroundDeliveryJobService::class.java))
            .setPeriodic(JobInfo.getMinPeriodMillis())
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        jobScheduler.schedule(job)
        LogV3.d(TAG, "Background delivery scheduled for $config")
    }

    fun disableBackgroundDelivery() {
        jobScheduler.cancel(JOB_ID)
        storage.removeString(STATE_KEY)
    }

    fun getBackgroundDeliveryConfig(): BackgroundDeliveryConfig? = state()?.config

    /**
     * One run: pushes the statistics, records, activities and sleep of the kept config from the
     * previous run until now, then remembers now.
     */
    suspend fun push() {
        val state = state() ?: return
        val now = Instant.now()
        val manager = HealthConnectManagerV3(context)
        manager.healthConnectPermissionManager = HealthConnectPermissionManagerImplementation(manager.healthConnectClient)
        val pusher = HealthConnectDataPusher(ApiClientHolder.zenleDorV3Factory(state.authToken), manager)
        with(state.config) {
            statistics?.takeIf { it.isNotEmpty() }?.let { pusher.pushSamplesAndAggregationsForStatisticsFromHealthConnectToSpike(it, state.since, now) }
            records?.takeIf { it.isNotEmpty() }?.let { pusher.pushSamplesAndAggregationsForRecordsFromHealthConnectToSpike(it, state.since, now) }
            activities?.forEach { pusher.pushActivitiesFromHealthConnectToSpike(it, state.since, now) }
            sleep?.forEach { pusher.pushSleepFromHealthConnectToSpike(it, state.since, now) }
        }
        storage.saveString(STATE_KEY, stateAdapter.toJson(state.copy(since = now)))
    }

    private fun state(): State? = storage.preferences.getString(STATE_KEY, null)?.let { stateAdapter.fromJson(it) }

    private companion object {
        const val TAG = "BackgroundDataPusher"
        const val STATE_KEY = "background_delivery"
        const val JOB_ID = 0x5d0b
    }
}
