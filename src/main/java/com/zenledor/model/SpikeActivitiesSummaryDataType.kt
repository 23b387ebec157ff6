/*
 * Reads activities summary records for a time range from the health record reader and forwards
 * them to the Spike API tagged ACTIVITIES_SUMMARY. getData returns the server's processed
 * SpikeActivitiesSummaryData, and postData returns a SpikeWebhookJob receipt for asynchronous
 * delivery. Both methods first split the range with HealthDataUtils.splitByDay and read summaries,
 * with timestamps around that read. They then log the raw list if a logger exists, call the API
 * and branch on Success. Any other result is logged and raised as SpikeServerException. The class
 * holds no fields, so calls are independent and may run in any order.
 */
package com.zenledor.model

import com.zenledor.SpikeExceptions
import com.zenledor.SpikeRawDataType
import com.zenledor.obfuscated.health.HealthRecordReader
import com.zenledor.obfuscated.logging.ListLog
import com.zenledor.obfuscated.logger.Logger
import com.zenledor.obfuscated.logging.ObjectErrorLog
import com.zenledor.obfuscated.logging.ObjectInfoLog
import com.zenledor.obfuscated.model.ZenleDor
import com.zenledor.obfuscated.model.Success
import com.zenledor.obfuscated.util.HealthDataUtils
import java.time.OffsetDateTime

/**
 * Activities summary data type
 */
class SpikeActivitiesSummaryDataType : SpikeDataType<SpikeActivitiesSummaryData>() {

    /**
     * Get data from health connect
     */
    @Throws(
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class
    )
    /**
     * The from and to values are sent to the API as given. Only readActivitiesSummaries receives
     * the split dates.
     */
    override suspend fun getData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger?
    ): SpikeActivitiesSummaryData {
        val dates = HealthDataUtils.splitByDay(from, to)
        // Marks the start of the local read, not the network call.
        val collectedAt = OffsetDateTime.now()
        val data = healthConnectManager.readActivitiesSummaries(dates)
        // Taken once the read completes but before requestData runs. It is sent as the received
        // time, so it brackets the read together with collectedAt.
        val responseReceivedAt = OffsetDateTime.now()
        // With a null logger, all logging here is skipped and the flow is otherwise identical.
        logger?.let { ListLog.logList("SpikeActivitiesSummaryDataType.getData() with rawData: ", data, it) }
        when (val response = zenleDor.requestData(
            data,
            SpikeRawDataType.ACTIVITIES_SUMMARY,
            from,
            to,
            collectedAt,
            responseReceivedAt,
            spikeUserId
        )) {
            is Success -> {
                logger?.let {
                    ObjectInfoLog.logObject(
                        "SpikeActivitiesSummaryDataType.getData() success with result: ", response, it
                    )
                }
                val responseObject = response.data
                // Null date strings from the server stay null through ?.let, and non-null ones are
                // parsed with the same logger. endUserId, sources and entries pass through
                // unchanged.
                return SpikeActivitiesSummaryData(
                    responseObject.dateFrom?.let { HealthDataUtils.parseDateTime(it, logger) },
                    responseObject.dateTo?.let { HealthDataUtils.parseDateTime(it, logger) },
                    responseObject.endUserId,
                    responseObject.sources,
                    responseObject.collectedAt?.let { HealthDataUtils.parseDateTime(it, logger) },
                    responseObject.entries
                )
            }
            else -> {
                logger?.let {
                    ObjectErrorLog.logObject(
                        "SpikeActivitiesSummaryDataType.getData() failed with result: ",
                        response,
                        it
                    )
                }
                // All non-Success results collapse into this one exception with no arguments.
                // Response details are kept only in the error log, if one exists.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }

    /**
     * Post data to Spike api
     */
    @Throws(
        SpikeExceptions.ZenleDorException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class
    )
    /**
     * Submits the summaries as a webhook job and returns the receipt describing that job.
     */
    override suspend fun postData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger?
    ): SpikeWebhookJob {
        val dates = HealthDataUtils.splitByDay(from, to)
        val collectedAt = OffsetDateTime.now()
        val data = healthConnectManager.readActivitiesSummaries(dates)
        // Taken after the read and before requestWebhookJob, then sent as the posted time.
        val postedAt = OffsetDateTime.now()
        logger?.let { ListLog.logList("SpikeActivitiesSummaryDataType.postData() with rawData: ", data, it) }
        when (val response = zenleDor.requestWebhookJob(
            data,
            SpikeRawDataType.ACTIVITIES_SUMMARY,
            from,
            to,
            collectedAt,
            postedAt,
            spikeUserId
        )) {
            is Success -> {
                logger?.let {
                    ObjectInfoLog.logObject(
                        "SpikeActivitiesSummaryDataType.postData() success with result: ", response, it
                    )
                }
                val responseObject = response.data
                val notificationId = responseObject.notificationId
                val submittedAt = HealthDataUtils.parseDateTime(responseObject.submittedAt, logger)
                // These dates are parsed without null guards, unlike getData. Passing this lets
                // the job refer back to the summary data type.
                return SpikeWebhookJob(
                    notificationId,
                    this,
                    responseObject.payloadSize,
                    responseObject.callbackUrl,
                    HealthDataUtils.parseDateTime(responseObject.dateFrom, logger),
                    HealthDataUtils.parseDateTime(responseObject.dateTo, logger),
                    HealthDataUtils.parseDateTime(responseObject.collectedAt, logger),
                    submittedAt,
                )
            }
            else -> {
                logger?.let {
                    ObjectErrorLog.logObject(
                        "SpikeActivitiesSummaryDataType.postData() failed with result: ",
                        response,
                        it
                    )
                }
                // A failed webhook submission is logged when a logger exists and then raised as
                // SpikeServerException.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }

}
