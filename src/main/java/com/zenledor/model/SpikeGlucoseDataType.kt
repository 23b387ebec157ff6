/*
 * Reads glucose records for a date range through HealthRecordReader and forwards them to ZenleDor,
 * either to get processed data back at once (getData) or to submit a webhook job (postData). Both
 * methods take the same path: split the range by day, time the local read, log the raw list when a
 * logger is given, send the records tagged GLUCOSE, then map a Success into a model object or turn
 * any other result into a SpikeServerException. The class holds no state of its own, so one
 * instance can serve repeated calls.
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

/**
 * Glucose data type. Reads glucose records from Health Connect and sends them to the API.
 */
class SpikeGlucoseDataType : SpikeDataType<SpikeGlucoseData>() {
    @Throws(
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class
    )
    /**
     * Returns SpikeGlucoseData built from the server's SpikeResponse; every log call sits behind
     * logger?.let, so a null logger simply turns logging off.
     */
    internal override suspend fun getData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger?
    ): SpikeGlucoseData {
        val daysFromTo = HealthDataUtils.splitByDay(from, to)
        // The two timestamps bracket only the local Health Connect read, not the network call: a
        // read starting at 10:00:00 and ending at 10:00:02 reports a two-second window to the API.
        val requestStartTime = OffsetDateTime.now()
        val rawData = healthConnectManager.readGlucoseDays(daysFromTo)
        val requestEndTime = OffsetDateTime.now()

        logger?.let { ListLog.logList("SpikeGlucoseDataType.getData() with rawData: ", rawData, it) }

        // The caller's original from and to are sent alongside the day-split records and the read
        // timings, so the server sees the requested range as well as the data.
        return when (val result = zenleDor.requestData(
            rawData,
            SpikeRawDataType.GLUCOSE,
            from,
            to,
            requestStartTime,
            requestEndTime,
            spikeUserId
        )) {
            is Success -> {
                logger?.let { ObjectInfoLog.logObject("SpikeGlucoseDataType.getData() success with result: ", result, it) }
                val data = result.data
                SpikeGlucoseData(
                    data.dateFrom?.let { HealthDataUtils.parseDateTime(it, logger) },
                    data.dateTo?.let { HealthDataUtils.parseDateTime(it, logger) },
                    data.endUserId,
                    data.sources,
                    data.collectedAt?.let { HealthDataUtils.parseDateTime(it, logger) },
                    data.entries
                )
            }
            else -> {
                logger?.let { ObjectErrorLog.logObject("SpikeGlucoseDataType.getData() failed with result: ", result, it) }
                // Every non-Success result ends here; its details reach only the logger, not the
                // thrown exception.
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
     * Repeats getData's read and timing steps, but sends the records through ZenleDor.requestWebhookJob and
     * returns a description of the submitted job rather than the data itself.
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
        val rawData = healthConnectManager.readGlucoseDays(daysFromTo)
        val requestEndTime = OffsetDateTime.now()

        logger?.let { ListLog.logList("SpikeGlucoseDataType.postData() with rawData: ", rawData, it) }

        return when (val result = zenleDor.requestWebhookJob(
            rawData,
            SpikeRawDataType.GLUCOSE,
            from,
            to,
            requestStartTime,
            requestEndTime,
            spikeUserId
        )) {
            is Success -> {
                logger?.let { ObjectInfoLog.logObject("SpikeGlucoseDataType.postData() success with result: ", result, it) }
                val data = result.data
                // Unlike getData, all four date strings from the job response are parsed without
                // null checks; submittedAt is parsed first but passed last.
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
                logger?.let { ObjectErrorLog.logObject("SpikeGlucoseDataType.postData() failed with result: ", result, it) }
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
