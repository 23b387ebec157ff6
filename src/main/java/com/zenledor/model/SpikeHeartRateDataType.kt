/*
 * Reads heart rate records for a date range through HealthRecordReader and forwards them to
 * ZenleDor, either to get processed data back (getData) or to submit a webhook job (postData).
 * Each method splits the range by day, times the local read, sends the records tagged HEART with
 * the caller's range and the read timings, then maps a Success into a model object or throws
 * SpikeServerException for any other result. Only getData logs the raw records before sending;
 * both log the outcome. No state is kept between calls.
 */
package com.zenledor.model

import com.zenledor.SpikeExceptions
import com.zenledor.SpikeRawDataType
import com.zenledor.obfuscated.model.ZenleDor
import com.zenledor.obfuscated.model.Success
import com.zenledor.obfuscated.health.HealthRecordReader
import com.zenledor.obfuscated.logger.Logger
import com.zenledor.obfuscated.logging.ListLog
import com.zenledor.obfuscated.logging.ObjectErrorLog
import com.zenledor.obfuscated.logging.ObjectInfoLog
import com.zenledor.obfuscated.util.HealthDataUtils
import java.time.OffsetDateTime

class SpikeHeartRateDataType : SpikeDataType<SpikeHeartRateData>() {
    @Throws(
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class
    )
    /**
     * Returns SpikeHeartRateData built from the server's SpikeResponse; with a null logger the
     * logging steps are skipped entirely.
     */
    internal override suspend fun getData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger?
    ): SpikeHeartRateData {
        val daysFromTo = HealthDataUtils.splitByDay(from, to)
        // The timestamps bracket only readHeartRates, so they measure the local read time, not the
        // server round trip.
        val requestStartTime = OffsetDateTime.now()
        val rawData = healthConnectManager.readHeartRates(daysFromTo)
        val requestEndTime = OffsetDateTime.now()

        logger?.let { ListLog.logList("SpikeHeartRateDataType.getData() with rawData: ", rawData, it) }

        // The day-split records go out together with the unsplit from and to, letting the server
        // see the full range the caller asked for.
        return when (val result = zenleDor.requestData(
            rawData,
            SpikeRawDataType.HEART,
            from,
            to,
            requestStartTime,
            requestEndTime,
            spikeUserId
        )) {
            is Success -> {
                logger?.let { ObjectInfoLog.logObject("SpikeHeartRateDataType.getData() success with result: ", result, it) }
                val data = result.data
                SpikeHeartRateData(
                    data.dateFrom?.let { HealthDataUtils.parseDateTime(it, logger) },
                    data.dateTo?.let { HealthDataUtils.parseDateTime(it, logger) },
                    data.endUserId,
                    data.sources,
                    data.collectedAt?.let { HealthDataUtils.parseDateTime(it, logger) },
                    data.entries
                )
            }

            else -> {
                logger?.let { ObjectErrorLog.logObject("SpikeHeartRateDataType.getData() failed with result: ", result, it) }
                // Any non-Success result lands here; its contents are only logged, and the caller
                // receives a plain SpikeServerException.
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
     * Uses the same read and timing steps as getData but calls ZenleDor.requestWebhookJob, and the reply
     * describes a queued job instead of returning the data.
     */
    override suspend fun postData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger?
    ): SpikeWebhookJob {
        val daysFromTo = HealthDataUtils.splitByDay(from, to)
        val requestStartTime = OffsetDateTime.now()
        val rawData = healthConnectManager.readHeartRates(daysFromTo)
        val requestEndTime = OffsetDateTime.now()

        return when (val result = zenleDor.requestWebhookJob(
            rawData,
            SpikeRawDataType.HEART,
            from,
            to,
            requestStartTime,
            requestEndTime,
            spikeUserId
        )) {
            is Success -> {
                logger?.let { ObjectInfoLog.logObject("SpikeHeartRateDataType.postData() success with result: ", result, it) }
                val data = result.data
                // All four job dates are parsed without null checks, unlike getData's nullable
                // fields; submittedAt is parsed first yet passed as the last argument.
                val submittedAt = HealthDataUtils.parseDateTime(data.submittedAt, logger)
                SpikeWebhookJob(
                    data.notificationId,
                    this,
                    data.payloadSize,
                    data.callbackUrl,
                    HealthDataUtils.parseDateTime(data.dateFrom, logger),
                    HealthDataUtils.parseDateTime(data.dateTo, logger),
                    HealthDataUtils.parseDateTime(data.collectedAt, logger),
                    submittedAt
                )
            }

            else -> {
                logger?.let { ObjectErrorLog.logObject("SpikeHeartRateDataType.postData() failed with result: ", result, it) }
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
