/*
 * Reads breathing records for a time window and hands them to the Spike API. getData builds
 * SpikeBreathingData from a SpikeResponse, and postData builds a SpikeWebhookJob from a
 * SpikeWebhookJobResponse. In both methods the from and to window becomes ranges for
 * readBreathing, and the read is bracketed by two clock readings. The records are logged and sent
 * with SpikeRawDataType.BREATHING, together with the requested window, the read times and
 * spikeUserId. Only a Success result is mapped; every other outcome becomes SpikeServerException.
 * Nothing is stored between calls, so the methods can run in any order.
 */
package com.zenledor.model

import com.zenledor.SpikeExceptions
import com.zenledor.SpikeRawDataType
import com.zenledor.obfuscated.logger.Logger
import com.zenledor.obfuscated.health.HealthRecordReader
import com.zenledor.obfuscated.logging.ListLog
import com.zenledor.obfuscated.logging.ObjectErrorLog
import com.zenledor.obfuscated.logging.ObjectInfoLog
import com.zenledor.obfuscated.model.Success
import com.zenledor.obfuscated.model.ZenleDor
import com.zenledor.obfuscated.util.HealthDataUtils
import java.time.OffsetDateTime

/**
 * Breathing data type: reads breathing records and sends them to the Spike API.
 */
class SpikeBreathingDataType : SpikeDataType<SpikeBreathingData>() {
    
    /**
     * Produces SpikeBreathingData from the API's immediate answer. The only throw written here is
     * SpikeServerException, so the declared date-range and permission exceptions must come from
     * the called helpers.
     */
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
    ): SpikeBreathingData {
        // The ranges produced by HealthDataUtils.splitByDay are only passed to readBreathing; the
        // original from and to are still what is sent to the API.
        val ranges = HealthDataUtils.splitByDay(from, to)
        
        // The two OffsetDateTime.now() calls surround only readBreathing, so fromQuery to toQuery
        // spans the record read and nothing else.
        val fromQuery = OffsetDateTime.now()
        val rawData = healthConnectManager.readBreathing(ranges)
        val toQuery = OffsetDateTime.now()
        
        logger?.let { ListLog.logList("SpikeBreathingDataType.getData() with rawData: ", rawData, it) }
        
        // The when checks only for Success. A failure logs the whole result when a logger exists
        // and throws a SpikeServerException that carries no details.
        when (val result = zenleDor.requestData(rawData, SpikeRawDataType.BREATHING, from, to, 
            fromQuery, toQuery, spikeUserId)) {
            is Success -> {
                logger?.let { ObjectInfoLog.logObject("SpikeBreathingDataType.getData() success with result: ", result, it) }
                
                val response = result.data
                // dateFrom, dateTo and collectedAt pass through ?.let, so a missing date becomes
                // null rather than reaching parseDateTime. endUserId, sources and entries are
                // copied unchanged.
                return SpikeBreathingData(
                    dateFrom = response.dateFrom?.let { HealthDataUtils.parseDateTime(it, logger) },
                    dateTo = response.dateTo?.let { HealthDataUtils.parseDateTime(it, logger) },
                    endUserId = response.endUserId,
                    sources = response.sources,
                    collectedAt = response.collectedAt?.let { HealthDataUtils.parseDateTime(it, logger) },
                    entries = response.entries
                )
            }
            else -> {
                logger?.let { ObjectErrorLog.logObject("SpikeBreathingDataType.getData() failed with result: ", result, it) }
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
    
    /**
     * Follows the same sequence as getData but calls requestWebhookJob, whose Success payload is a
     * SpikeWebhookJobResponse.
     */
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
        val ranges = HealthDataUtils.splitByDay(from, to)
        
        val fromQuery = OffsetDateTime.now()
        val rawData = healthConnectManager.readBreathing(ranges)
        val toQuery = OffsetDateTime.now()
        
        logger?.let { ListLog.logList("SpikeBreathingDataType.postData() with rawData: ", rawData, it) }
        
        when (val result = zenleDor.requestWebhookJob(rawData, SpikeRawDataType.BREATHING, from, to, 
            fromQuery, toQuery, spikeUserId)) {
            is Success -> {
                logger?.let { ObjectInfoLog.logObject("SpikeBreathingDataType.postData() success with result: ", result, it) }
                
                val response = result.data
                // All four dates go straight to parseDateTime with no null handling. Passing this
                // as dataType ties the returned job to SpikeBreathingDataType.
                return SpikeWebhookJob(
                    notificationId = response.notificationId,
                    submittedAt = HealthDataUtils.parseDateTime(response.submittedAt, logger),
                    payloadSize = response.payloadSize,
                    callbackUrl = response.callbackUrl,
                    dateFrom = HealthDataUtils.parseDateTime(response.dateFrom, logger),
                    dateTo = HealthDataUtils.parseDateTime(response.dateTo, logger),
                    collectedAt = HealthDataUtils.parseDateTime(response.collectedAt, logger),
                    dataType = this
                )
            }
            else -> {
                logger?.let { ObjectErrorLog.logObject("SpikeBreathingDataType.postData() failed with result: ", result, it) }
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
