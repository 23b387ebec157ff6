/*
 * Reads step records for the window from..to, split by splitByDay, and sends them to ZenleDor
 * tagged as STEPS. Each read is stamped with times taken just before and just after it. getData
 * fetches the processed result and maps it into SpikeStepsData. postData submits the data and maps
 * the reply into a SpikeWebhookJob. No state is kept between calls, logging runs only when a
 * logger is given, and any result other than Success ends in SpikeServerException.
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

class SpikeStepsDataType: SpikeDataType<SpikeStepsData>() {

    @Throws(
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class
    )
    /**
     * The API gets the original from and to as the requested window, not the split ranges, and the
     * ranges are used only for the read.
     */
    override suspend fun getData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger?
    ): SpikeStepsData {
        val dateRanges = HealthDataUtils.splitByDay(from, to)
        // Timestamps taken right before and after reading the records
        val sentAt = OffsetDateTime.now()
        // One call reads every range, so sentAt and receivedAt bracket the whole read, not each
        // day.
        val rawData = healthConnectManager.readStepsRecords(dateRanges)
        val receivedAt = OffsetDateTime.now()

        if (logger != null) {
            ListLog.logList("SpikeStepsDataType.getData() with rawData: ", rawData, logger)
        }

        // Any result that is not Success falls to else, where its details reach only the error
        // log.
        when (val result = zenleDor.requestData(rawData, SpikeRawDataType.STEPS, from, to, sentAt, receivedAt, spikeUserId)) {
            is Success -> {
                if (logger != null) {
                    ObjectInfoLog.logObject("SpikeStepsDataType.getData() success with result: ", result, logger)
                }
                val data = result.data
                // The reply's dates are nullable here, so each one is converted only when present
                // and otherwise stays null. endUserId, sources and entries pass through unchanged.
                return SpikeStepsData(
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
                    ObjectErrorLog.logObject("SpikeStepsDataType.getData() failed with result: ", result, logger)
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
     * This runs the same read and logging as getData, but it submits with post and returns a job
     * describing the submission, not the entries.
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
        val rawData = healthConnectManager.readStepsRecords(dateRanges)
        val receivedAt = OffsetDateTime.now()

        if (logger != null) {
            ListLog.logList("SpikeStepsDataType.postData() with rawData: ", rawData, logger)
        }

        when (val result = zenleDor.requestWebhookJob(rawData, SpikeRawDataType.STEPS, from, to, sentAt, receivedAt, spikeUserId)) {
            is Success -> {
                if (logger != null) {
                    ObjectInfoLog.logObject("SpikeStepsDataType.postData() success with result: ", result, logger)
                }
                val data = result.data
                // Passing this records which data type produced the job. Here the date fields are
                // converted with no null-safe call.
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
                    ObjectErrorLog.logObject("SpikeStepsDataType.postData() failed with result: ", result, logger)
                }
                // A failed post gives the caller no more than the exception, and its details stay
                // in the log.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
