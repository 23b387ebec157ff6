/*
 * Reads sleep sessions from the local health store and sends them to the remote backend tagged as
 * SLEEP, either as a webhook job (postData) or for a direct data response (getData). Sleep is read
 * as one continuous TimeRange, so both methods first reduce the per-day split of from/to to a
 * single start and end. When the split yields one day, that window is moved to run from 15:00 of
 * the previous day to 15:00 of the end day, so sessions that begin the afternoon or evening before
 * fall inside it. The backend call, logging and Success-or-throw handling match the other data
 * types.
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
import com.zenledor.obfuscated.time.TimeRange
import com.zenledor.obfuscated.util.HealthDataUtils

import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/**
 * SpikeSleepDataType
 * ===
 * Implements SpikeDataType and sends sleep data request to Spike. Implements methods to get and post sleep data.
 * See SpikeDataType for more details.
 */

class SpikeSleepDataType : SpikeDataType<SpikeSleepData>() {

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
        // Only the size and the outer bounds of this list are used; the daily ranges are never
        // read one by one.
        val splitTimeRangesByDays = HealthDataUtils.splitByDay(from, to)
        // When the split yields more than one day, the read runs from the first day's start to the
        // last day's end, with no 15:00 shift.
        val timeRangeSleep = if (splitTimeRangesByDays.size > 1) {
            val start = splitTimeRangesByDays.first().start
            val end = splitTimeRangesByDays.last().end
            Pair(start, end)
        } else {
            // Single day: read from 15:00 of the previous day up to 15:00 of the end day
            val rangeStart = from.truncatedTo(ChronoUnit.DAYS)
                .minusDays(1)
                .withHour(15)

            // truncatedTo works in the value's own offset, so 15:00 is in the caller's offset. For
            // example, with from at 08:30 and to at 22:00 on the same day D, rangeStart is D-1 at
            // 15:00 and rangeEnd is D at 15:00, so a session starting after 15:00 on D lies
            // outside the read even though to is later.
            val rangeEnd = to.truncatedTo(ChronoUnit.DAYS)
                .withHour(15)

            // Both branches yield a Pair of instants, which is the form TimeRange is built from
            // here; the offset is already fixed into each instant.
            Pair(
                rangeStart.toInstant(),
                rangeEnd.toInstant()
            )
        }
        val requested = OffsetDateTime.now()
        // One read covers the whole computed window, while the backend still gets the original
        // from and to, not the widened window.
        val rawData = healthConnectManager.readSleepSessions(TimeRange(timeRangeSleep.first, timeRangeSleep.second))
        val gotResponse = OffsetDateTime.now()
        if (logger != null) {
            ListLog.logList("SpikeSleepDataType.postData() with rawData: ", rawData, logger)
        }

        // The sessions go out tagged as SLEEP, with the times that wrap the local read.
        val apiResult = zenleDor.requestWebhookJob(
            rawData = rawData,
            spikeRawDataType = SpikeRawDataType.SLEEP,
            from = from,
            to = to,
            requestedTime = requested,
            responseTime = gotResponse,
            endUserId = spikeUserId,
        )

        // Only Success produces a job; any other result is logged as an error and becomes
        // SpikeServerException.
        when (apiResult) {
            is Success -> {
                if (logger != null) {
                    ObjectInfoLog.logObject("SpikeSleepDataType.postData() success with result: ", apiResult, logger)
                }
                with(apiResult.data) {
                    // parseDateTime is applied to all four date fields unconditionally, and the
                    // job's dataType is this class instance.
                    return SpikeWebhookJob(
                        notificationId = notificationId,
                        submittedAt = HealthDataUtils.parseDateTime(submittedAt, logger),
                        dataType = this@SpikeSleepDataType,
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
                    ObjectErrorLog.logObject("SpikeSleepDataType.postData() failed with result: ", apiResult, logger)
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
    ): SpikeSleepData {
        val splitTimeRangesByDays = HealthDataUtils.splitByDay(from, to)
        // This uses the same window logic as postData. Applying minusDays before truncatedTo gives
        // the same instant as the reverse order, because an OffsetDateTime keeps a fixed offset.
        val timeRangeSleep = if (splitTimeRangesByDays.size > 1) {
            val start = splitTimeRangesByDays.first().start
            val end = splitTimeRangesByDays.last().end
            Pair(start, end)
        } else {
            // Single day: read from 15:00 of the previous day up to 15:00 of the end day
            val rangeStart = from.minusDays(1)
                .truncatedTo(ChronoUnit.DAYS)
                .withHour(15)

            val rangeEnd = to
                .truncatedTo(ChronoUnit.DAYS)
                .withHour(15)

            Pair(
                rangeStart.toInstant(),
                rangeEnd.toInstant()
            )
        }

        val requested = OffsetDateTime.now()
        // Only this read uses the widened single-day window; requestData below still gets the
        // caller's from and to.
        val rawData = healthConnectManager.readSleepSessions(TimeRange(timeRangeSleep.first, timeRangeSleep.second))
        val gotResponse = OffsetDateTime.now()
        if (logger != null) {
            ListLog.logList("SpikeSleepDataType.getData() with rawData: ", rawData, logger)
        }

        val apiResult = zenleDor.requestData(
            rawData = rawData,
            spikeRawDataType = SpikeRawDataType.SLEEP,
            from = from,
            to = to,
            requestedTime = requested,
            responseTime = gotResponse,
            endUserId = spikeUserId,
        )

        when (apiResult) {
            is Success -> {
                if (logger != null) {
                    ObjectInfoLog.logObject("SpikeSleepDataType.getData() success with result: ", apiResult, logger)
                }
                with(apiResult.data) {
                    // Each date is parsed only when present, so missing dates from the backend
                    // stay null in SpikeSleepData.
                    return SpikeSleepData(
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
                    ObjectErrorLog.logObject("SpikeSleepDataType.getData() failed with result: ", apiResult, logger)
                }
                // Every non-Success result ends here after being logged, so the logged object is
                // the only record of the failure's cause.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
