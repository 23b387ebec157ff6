/*
 * Reads activities stream records for a time range from the health record reader and sends them to
 * the Spike API in one of two ways. getData makes a direct request and maps the response into
 * SpikeActivitiesStreamData. postData submits a webhook job and maps the receipt into
 * SpikeWebhookJob. Both methods run the same steps in order: split the range with
 * HealthDataUtils.splitByDay, read the records with timestamps taken before and after the read,
 * log the raw list when a logger is given, send the records tagged ACTIVITIES_STREAM, then branch
 * on whether the result is Success. Nothing is stored between calls, so each call depends only on
 * its arguments.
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
 * Activities stream data type
 */
class SpikeActivitiesStreamDataType : SpikeDataType<SpikeActivitiesStreamData>() {

    /**
     * Get data from health connect
     */
    @Throws(
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class
    )
    /**
     * Returns the server's processed result rather than the local records. The original from and
     * to go to the API unchanged; only the local read uses the split dates.
     */
    override suspend fun getData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger?
    ): SpikeActivitiesStreamData {
        val dates = HealthDataUtils.splitByDay(from, to)
        // Taken just before the local read, so it marks when collection began, not when the
        // request went out.
        val collectedAt = OffsetDateTime.now()
        val data = healthConnectManager.readActivitiesStream(dates)
        // This stamp is taken after the read finishes but before requestData is called. The gap
        // between it and collectedAt therefore covers only the local read.
        val responseReceivedAt = OffsetDateTime.now()
        // Every log call in this method is skipped when logger is null, so a null logger never
        // changes the result.
        logger?.let { ListLog.logList("SpikeActivitiesStreamDataType.getData() with rawData: ", data, it) }
        when (val response = zenleDor.requestData(
            data,
            SpikeRawDataType.ACTIVITIES_STREAM,
            from,
            to,
            collectedAt,
            responseReceivedAt,
            spikeUserId
        )) {
            is Success -> {
                logger?.let {
                    ObjectInfoLog.logObject(
                        "SpikeActivitiesStreamDataType.getData() success with result: ", response, it
                    )
                }
                val responseObject = response.data
                // Each date field passes through ?.let, so a null from the server stays null and
                // is never parsed. endUserId, sources and entries are copied across as they are.
                return SpikeActivitiesStreamData(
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
                        "SpikeActivitiesStreamDataType.getData() failed with result: ",
                        response,
                        it
                    )
                }
                // Every non-Success result ends here. Its details survive only in the error log;
                // the caller gets a SpikeServerException with no arguments.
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
     * Sends the records for asynchronous delivery and returns the job receipt, not the processed
     * data.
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
        val data = healthConnectManager.readActivitiesStream(dates)
        // Captured after the read and before requestWebhookJob, then sent to the API as the posted time.
        val postedAt = OffsetDateTime.now()
        logger?.let { ListLog.logList("SpikeActivitiesStreamDataType.postData() with rawData: ", data, it) }
        when (val response = zenleDor.requestWebhookJob(
            data,
            SpikeRawDataType.ACTIVITIES_STREAM,
            from,
            to,
            collectedAt,
            postedAt,
            spikeUserId
        )) {
            is Success -> {
                logger?.let {
                    ObjectInfoLog.logObject(
                        "SpikeActivitiesStreamDataType.postData() success with result: ", response, it
                    )
                }
                val responseObject = response.data
                val notificationId = responseObject.notificationId
                val submittedAt = HealthDataUtils.parseDateTime(responseObject.submittedAt, logger)
                // Unlike getData, these date fields are parsed directly with no null guard.
                // Passing this records which data type produced the job.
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
                        "SpikeActivitiesStreamDataType.postData() failed with result: ",
                        response,
                        it
                    )
                }
                // Any non-Success webhook result is logged when possible and then surfaces as a
                // SpikeServerException with no arguments.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }

}
