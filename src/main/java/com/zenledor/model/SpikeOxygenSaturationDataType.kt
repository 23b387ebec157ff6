/*
 * Reads oxygen saturation records from the local health store for a caller-given window and
 * forwards them to the remote backend through a ZenleDor client. Both methods take the same path:
 * split the window into per-day ranges, time the local read, optionally log the raw list, then
 * send it tagged as OXYGEN_SATURATION. A Success becomes a result object, and any other outcome is
 * logged and turned into SpikeServerException. postData returns a webhook job description, while
 * getData returns the data itself.
 */
package com.zenledor.model

import com.zenledor.SpikeExceptions
import com.zenledor.SpikeRawDataType
import com.zenledor.obfuscated.health.HealthRecordReader
import com.zenledor.obfuscated.logger.Logger
import com.zenledor.obfuscated.logging.ListLog
import com.zenledor.obfuscated.logging.ObjectErrorLog
import com.zenledor.obfuscated.logging.ObjectInfoLog
import com.zenledor.obfuscated.model.ZenleDor
import com.zenledor.obfuscated.model.Success
import com.zenledor.obfuscated.util.HealthDataUtils

import java.time.OffsetDateTime

/**
 * SpikeOxygenSaturationDataType
 * ===
 * Implementation of SpikeDataType for oxygen saturation data. Implements methods to get and post oxygen saturation data.
 */

class SpikeOxygenSaturationDataType : SpikeDataType<SpikeOxygenSaturationData>() {

    @Throws(
        SpikeExceptions.ZenleDorException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class
    )
    override suspend fun postData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger?
    ): SpikeWebhookJob {
        // Only the local read gets the per-day ranges; from and to are still passed unchanged to
        // the backend below.
        val splitTimeRangesByDays = HealthDataUtils.splitByDay(from, to)
        // requested and gotResponse wrap only the local store query, so the two times sent along
        // describe that read and not the network request that follows.
        val requested = OffsetDateTime.now()
        val rawData = healthConnectManager.readOxygenSaturationRecords(splitTimeRangesByDays)
        val gotResponse = OffsetDateTime.now()
        // When no logger is passed, all logging is skipped and the result is unchanged.
        if (logger != null) {
            ListLog.logList("SpikeOxygenSaturationDataType.postData() with rawData: ", rawData, logger)
        }
        val apiResult = zenleDor.requestWebhookJob(
            rawData = rawData,
            spikeRawDataType = SpikeRawDataType.OXYGEN_SATURATION,
            from = from,
            to = to,
            requestedTime = requested,
            responseTime = gotResponse,
            endUserId = spikeUserId,
        )

        // Only Success yields a result; every other result type is logged as an error and ends in
        // SpikeServerException.
        when (apiResult) {
            is Success -> {
                if (logger != null) {
                    ObjectInfoLog.logObject("SpikeOxygenSaturationDataType.postData() success with result: ", apiResult, logger)
                }
                // Inside with, bare names such as notificationId are fields of the response data,
                // so the class itself has to be named as this@SpikeOxygenSaturationDataType to be
                // stored as the job's dataType.
                with(apiResult.data) {
                    return SpikeWebhookJob(
                        notificationId = notificationId,
                        submittedAt = HealthDataUtils.parseDateTime(submittedAt, logger),
                        dataType = this@SpikeOxygenSaturationDataType,
                        payloadSize = payloadSize,
                        callbackUrl = callbackUrl,
                        dateFrom = HealthDataUtils.parseDateTime(dateFrom, logger),
                        dateTo = HealthDataUtils.parseDateTime(dateTo, logger),
                        collectedAt = HealthDataUtils.parseDateTime(collectedAt, logger)
                    )
                }
            }

            else -> {
                if (logger != null) {
                    ObjectErrorLog.logObject("SpikeOxygenSaturationDataType.postData() failed with result: ", apiResult, logger)
                }
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }

    @Throws(
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class
    )
    override suspend fun getData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger?
    ): SpikeOxygenSaturationData {
        val splitTimeRangesByDays = HealthDataUtils.splitByDay(from, to)
        val requested = OffsetDateTime.now()
        // This is the same per-day read as in postData; getData differs only in calling
        // requestData and in the shape of its result.
        val rawData = healthConnectManager.readOxygenSaturationRecords(splitTimeRangesByDays)
        val gotResponse = OffsetDateTime.now()
        if (logger != null) {
            ListLog.logList("SpikeOxygenSaturationDataType.getData() with rawData: ", rawData, logger)
        }

        val apiResult = zenleDor.requestData(
            rawData = rawData,
            spikeRawDataType = SpikeRawDataType.OXYGEN_SATURATION,
            from = from,
            to = to,
            requestedTime = requested,
            responseTime = gotResponse,
            endUserId = spikeUserId,
        )

        // The branches mirror postData: Success is mapped and returned, and anything else is
        // logged and thrown.
        when (apiResult) {
            is Success -> {
                if (logger != null) {
                    ObjectInfoLog.logObject("SpikeOxygenSaturationDataType.getData() success with result: ", apiResult, logger)
                }
                with(apiResult.data) {
                    // Each date is parsed only when the backend sent one, so a null stays null
                    // instead of reaching parseDateTime; postData, by contrast, parses all four
                    // dates unconditionally.
                    return SpikeOxygenSaturationData(
                        dateFrom = dateFrom?.let { HealthDataUtils.parseDateTime(it, logger) },
                        dateTo = dateTo?.let { HealthDataUtils.parseDateTime(it, logger) },
                        endUserId = endUserId,
                        sources = sources,
                        collectedAt = collectedAt?.let { HealthDataUtils.parseDateTime(it, logger) },
                        entries = entries
                    )
                }
            }

            else -> {
                if (logger != null) {
                    ObjectErrorLog.logObject("SpikeOxygenSaturationDataType.getData() failed with result: ", apiResult, logger)
                }
                // Callers get the same exception whatever the failure was, so the error log is the
                // only place the actual result is kept.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
