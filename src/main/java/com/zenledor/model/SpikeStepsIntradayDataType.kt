/*
 * Works like the daily step type, but it reads per-interval step counts through readIntradaySteps
 * and tags the upload as STEPS_INTRADAY. Both methods split from..to into day ranges and read them
 * all in one call between two timestamps. They then log the raw list when a logger is present and
 * pass everything to ZenleDor. getData turns a successful fetch into SpikeStepsIntradayData.
 * postData turns a successful post into a SpikeWebhookJob. Any other result is logged as an error
 * and raised as SpikeServerException.
 */
package com.zenledor.model

import com.zenledor.SpikeExceptions
import com.zenledor.SpikeRawDataType
import com.zenledor.obfuscated.health.HealthRecordReader
import com.zenledor.obfuscated.logger.Logger
import com.zenledor.obfuscated.logging.ListLog
import com.zenledor.obfuscated.logging.ObjectErrorLog
import com.zenledor.obfuscated.logging.ObjectInfoLog
import com.zenledor.obfuscated.model.Success
import com.zenledor.obfuscated.model.ZenleDor
import com.zenledor.obfuscated.util.HealthDataUtils
import java.time.OffsetDateTime

class SpikeStepsIntradayDataType: SpikeDataType<SpikeStepsIntradayData>() {

    @Throws(
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class
    )
    /**
     * The window sent to the API is the caller's from and to, even though the records were
     * gathered per day range.
     */
    override suspend fun getData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger?
    ): SpikeStepsIntradayData {
        val dateRanges = HealthDataUtils.splitByDay(from, to)
        // Timestamps taken right before and after reading the records
        val sentAt = OffsetDateTime.now()
        // The timestamps on either side cover this single intraday read of all ranges together.
        val rawData = healthConnectManager.readIntradaySteps(dateRanges)
        val receivedAt = OffsetDateTime.now()

        if (logger != null) {
            ListLog.logList("SpikeStepsIntradayDataType.getData() with rawData: ", rawData, logger)
        }

        // Only Success is matched, so every other outcome, whatever its kind, leads to the same
        // SpikeServerException.
        when (val result =
            zenleDor.requestData(rawData, SpikeRawDataType.STEPS_INTRADAY, from, to, sentAt, receivedAt, spikeUserId)) {
            is Success -> {
                if (logger != null) {
                    ObjectInfoLog.logObject("SpikeStepsIntradayDataType.getData() success with result: ", result, logger)
                }
                val data = result.data
                // The dates are converted only when present, and a null date stays null in the
                // result. The entries list is passed through as the server returned it.
                return SpikeStepsIntradayData(
                    data.dateFrom?.let { HealthDataUtils.parseDateTime(it, logger) },
                    data.dateTo?.let { HealthDataUtils.parseDateTime(it, logger) },
                    data.endUserId,
                    data.sources,
                    data.collectedAt?.let { HealthDataUtils.parseDateTime(it, logger) },
                    data.entries
                )
            }

            else -> {
                if (logger != null) {
                    ObjectErrorLog.logObject("SpikeStepsIntradayDataType.getData() failed with result: ", result, logger)
                }
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }

    @Throws(
        SpikeExceptions.ZenleDorException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class
    )
    /**
     * Shares the read, timing and logging steps of getData. The only differences are that it calls
     * post and builds a job from the reply.
     */
    override suspend fun postData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger?
    ): SpikeWebhookJob {
        val dateRanges = HealthDataUtils.splitByDay(from, to)
        // Timestamps taken right before and after reading the records
        val sentAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readIntradaySteps(dateRanges)
        val receivedAt = OffsetDateTime.now()

        if (logger != null) {
            ListLog.logList("SpikeStepsIntradayDataType.postData() with rawData: ", rawData, logger)
        }

        when (val result =
            zenleDor.requestWebhookJob(rawData, SpikeRawDataType.STEPS_INTRADAY, from, to, sentAt, receivedAt, spikeUserId)) {
            is Success -> {
                if (logger != null) {
                    ObjectInfoLog.logObject("SpikeStepsIntradayDataType.postData() success with result: ", result, logger)
                }
                val data = result.data
                // this ties the job to the intraday type. Its four dates are converted directly,
                // with no null-safe call, unlike in getData.
                return SpikeWebhookJob(
                    data.notificationId,
                    this,
                    data.payloadSize,
                    data.callbackUrl,
                    HealthDataUtils.parseDateTime(data.dateFrom, logger),
                    HealthDataUtils.parseDateTime(data.dateTo, logger),
                    HealthDataUtils.parseDateTime(data.collectedAt, logger),
                    HealthDataUtils.parseDateTime(data.submittedAt, logger)
                )
            }

            else -> {
                if (logger != null) {
                    ObjectErrorLog.logObject("SpikeStepsIntradayDataType.postData() failed with result: ", result, logger)
                }
                // The failure details were logged above, so the caller receives only this
                // exception.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
