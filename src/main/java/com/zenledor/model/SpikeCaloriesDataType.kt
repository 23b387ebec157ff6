/*
 * Reads calorie records for a time window from a HealthRecordReader and sends them to the Spike
 * API in one of two ways. getData returns the server reply mapped into SpikeCaloriesData, while
 * postData submits a webhook job and returns a SpikeWebhookJob. Both methods take the same steps
 * in order: derive time ranges, read the raw records while timing the read, log them, send them
 * tagged CALORIES, then branch on whether the result is Success. Any other result is logged and
 * raised as SpikeServerException. The class holds no state, so one instance can serve any number
 * of calls.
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

class SpikeCaloriesDataType : SpikeDataType<SpikeCaloriesData>() {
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
    ): SpikeCaloriesData {
        // splitByDay turns the from..to window into a list of ranges and only those ranges are
        // read, while the unsplit from and to still go to the server.
        val timeRanges = HealthDataUtils.splitByDay(from, to)
        // The read start and end times are sent along with the data
        val readStartedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readCalories(timeRanges)
        // Taking the finish time right after the read, before any logging, keeps logging time out
        // of the measured read interval.
        val readFinishedAt = OffsetDateTime.now()

        // With a null logger nothing is logged, and the read, send and result handling run the
        // same way.
        logger?.let {
            ListLog.logList("SpikeCaloriesDataType.getData() with rawData: ", rawData, it)
        }

        val result = zenleDor.requestData(
            rawData,
            SpikeRawDataType.CALORIES,
            from,
            to,
            readStartedAt,
            readFinishedAt,
            spikeUserId
        )

        // Only Success yields data; every other result type falls through to else.
        when (result) {
            is Success -> {
                logger?.let {
                    ObjectInfoLog.logObject(
                        "SpikeCaloriesDataType.getData() success with result: ",
                        result,
                        it
                    )
                }

                val spikeResponse = result.data
                // dateFrom, dateTo and collectedAt are optional in the reply: a null stays null
                // through ?.let and only present strings are parsed, while endUserId, sources and
                // entries pass through unchanged.
                return SpikeCaloriesData(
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
                        "SpikeCaloriesDataType.getData() failed with result: ",
                        result,
                        it
                    )
                }

                // The failure details reach only the logger, and callers see a bare
                // SpikeServerException.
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
        // This is the same read-and-time sequence as getData, but the records go to
        // requestWebhookJob instead of requestData.
        val timeRanges = HealthDataUtils.splitByDay(from, to)
        // The read start and end times are sent along with the data
        val readStartedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readCalories(timeRanges)
        val readFinishedAt = OffsetDateTime.now()

        logger?.let {
            ListLog.logList("SpikeCaloriesDataType.postData() with rawData: ", rawData, it)
        }

        val result = zenleDor.requestWebhookJob(
            rawData,
            SpikeRawDataType.CALORIES,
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
                        "SpikeCaloriesDataType.postData() success with result: ",
                        result,
                        it
                    )
                }

                val spikeWebhookJobResponse = result.data
                // Unlike getData, the job's dates are parsed with no null checks, so the reply
                // must carry all of them. submittedAt is parsed before the constructor call, ahead
                // of the other three dates.
                val submittedAt = HealthDataUtils.parseDateTime(spikeWebhookJobResponse.submittedAt, logger)

                // Passing this ties the job to the data type instance that produced it.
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
                        "SpikeCaloriesDataType.postData() failed with result: ",
                        result,
                        it
                    )
                }

                // As in getData, any result other than Success ends here after logging.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
