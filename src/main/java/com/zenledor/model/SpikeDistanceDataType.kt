/*
 * Reads distance records for a time window from a HealthRecordReader and forwards them to the
 * Spike API. getData waits for the server reply and maps it into SpikeDistanceData, while postData
 * submits a webhook job and returns a SpikeWebhookJob. Each method derives ranges, reads and times
 * the raw records, logs them, sends them tagged DISTANCE, then checks whether the result is
 * Success. Every other result is logged and turned into SpikeServerException. No state is kept
 * between calls.
 */
package com.zenledor.model

import com.zenledor.SpikeExceptions
import com.zenledor.SpikeRawDataType
import com.zenledor.obfuscated.logging.ListLog
import com.zenledor.obfuscated.logging.ObjectErrorLog
import com.zenledor.obfuscated.logging.ObjectInfoLog
import com.zenledor.obfuscated.health.HealthRecordReader
import com.zenledor.obfuscated.logger.Logger
import com.zenledor.obfuscated.model.ZenleDor
import com.zenledor.obfuscated.model.Success
import com.zenledor.obfuscated.util.HealthDataUtils
import java.time.OffsetDateTime

class SpikeDistanceDataType : SpikeDataType<SpikeDistanceData>() {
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
    ): SpikeDistanceData {
        // Only the ranges that splitByDay derives are read, but the original from and to are what
        // the server receives as the window.
        val timeRanges = HealthDataUtils.splitByDay(from, to)
        // The read start and end times are sent along with the data
        val readStartedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readDistanceRecords(timeRanges)
        // The two timestamps bracket just the read call, so the interval sent excludes logging and
        // sending.
        val readFinishedAt = OffsetDateTime.now()

        // A null logger skips logging only; the rest of the flow is unchanged.
        logger?.let {
            ListLog.logList("SpikeDistanceDataType.getData() with rawData: ", rawData, it)
        }

        val result = zenleDor.requestData(
            rawData,
            SpikeRawDataType.DISTANCE,
            from,
            to,
            readStartedAt,
            readFinishedAt,
            spikeUserId
        )

        // Any result that is not Success is treated as a failure, whatever its concrete type.
        when (result) {
            is Success -> {
                logger?.let {
                    ObjectInfoLog.logObject(
                        "SpikeDistanceDataType.getData() success with result: ",
                        result,
                        it
                    )
                }

                val spikeResponse = result.data
                // The reply's date strings may be absent: ?.let keeps a missing value null and
                // parses only present ones, and the remaining fields are copied as given.
                return SpikeDistanceData(
                    spikeResponse.dateFrom?.let { HealthDataUtils.parseDateTime(it, logger) },
                    spikeResponse.dateTo?.let { HealthDataUtils.parseDateTime(it, logger) },
                    spikeResponse.endUserId,
                    spikeResponse.sources,
                    spikeResponse.collectedAt?.let { HealthDataUtils.parseDateTime(it, logger) },
                    spikeResponse.entries
                )
            }

            else -> {
                logger?.let {
                    ObjectErrorLog.logObject(
                        "SpikeDistanceDataType.getData() failed with result: ",
                        result,
                        it
                    )
                }

                // Callers learn only that the call failed; the result itself goes to the logger
                // alone.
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
    override suspend fun postData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger?
    ): SpikeWebhookJob {
        // postData repeats getData's read and timing steps, but hands the records to
        // requestWebhookJob.
        val timeRanges = HealthDataUtils.splitByDay(from, to)
        // The read start and end times are sent along with the data
        val readStartedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readDistanceRecords(timeRanges)
        val readFinishedAt = OffsetDateTime.now()

        logger?.let {
            ListLog.logList("SpikeDistanceDataType.postData() with rawData: ", rawData, it)
        }

        val result = zenleDor.requestWebhookJob(
            rawData,
            SpikeRawDataType.DISTANCE,
            from,
            to,
            readStartedAt,
            readFinishedAt,
            spikeUserId
        )

        when (result) {
            is Success -> {
                logger?.let {
                    ObjectInfoLog.logObject(
                        "SpikeDistanceDataType.postData() success with result: ",
                        result,
                        it
                    )
                }

                val spikeWebhookJobResponse = result.data
                // The job's date fields are parsed directly with no null handling, unlike getData,
                // and submittedAt is parsed first, before the constructor arguments.
                val submittedAt = HealthDataUtils.parseDateTime(spikeWebhookJobResponse.submittedAt, logger)

                // this records which data type the job was created for.
                return SpikeWebhookJob(
                    spikeWebhookJobResponse.notificationId,
                    this,
                    spikeWebhookJobResponse.payloadSize,
                    spikeWebhookJobResponse.callbackUrl,
                    HealthDataUtils.parseDateTime(spikeWebhookJobResponse.dateFrom, logger),
                    HealthDataUtils.parseDateTime(spikeWebhookJobResponse.dateTo, logger),
                    HealthDataUtils.parseDateTime(spikeWebhookJobResponse.collectedAt, logger),
                    submittedAt,
                )
            }

            else -> {
                logger?.let {
                    ObjectErrorLog.logObject(
                        "SpikeDistanceDataType.postData() failed with result: ",
                        result,
                        it
                    )
                }

                // The failure path matches getData: log if a logger exists, then throw.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
