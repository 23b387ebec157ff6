/*
 * Runs one background push per JobScheduler start on the service's own IO coroutine scope, then
 * reports the outcome with jobFinished. A failed push asks for a reschedule, and so does a stop.
 * Destroying the service cancels every run still in flight.
 */
package com.zenledor.apiv3.healthconnect

import android.app.job.JobParameters
import android.app.job.JobService
import com.zenledor.apiv3.other.LogV3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The periodic job of background delivery, declared in the library's AndroidManifest.xml: each
 * start runs one BackgroundDataPusher.push().
 */
class BackgroundDeliveryJobService : JobService() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope and the runs that follow it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal var run: Job? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        run = scope.launch {
            val failed = try {
                BackgroundDataPusher(applicationContext).push()
                false
            } catch (e: Exception) {
                LogV3.e("BackgroundDeliveryJobService", "Background delivery failed: $e")
                true
            }
            // The second argument asks JobScheduler to reschedule, so only a failed push is
            // retried early.
            jobFinished(params, failed)
        }
        // Returning true tells JobScheduler the work goes on in another thread; the job stays held
        // until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        run?.cancel()
        // Returning true asks JobScheduler to reschedule the run it stopped.
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
