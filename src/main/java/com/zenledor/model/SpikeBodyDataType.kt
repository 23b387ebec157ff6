/*
 * Reads body records for a time window and sends them to the Spike API in one of two ways: getData
 * returns the API's parsed answer as SpikeBodyData, while postData returns a SpikeWebhookJob
 * describing a submitted job. Both methods follow the same order: turn from and to into ranges,
 * read the raw records while timing the read, log the records, and send them tagged as
 * SpikeRawDataType.BODY. A Success result is then mapped to the return type, and any other result
 * throws SpikeServerException. The class holds no state, so one instance can serve any number of
 * calls.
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
 * Body data type: reads body records and sends them to the Spike API.
 */
class SpikeBodyDataType : SpikeDataType<SpikeBodyData>() {
    
    /**
     * Returns the API's answer directly as SpikeBodyData. SpikeServerException is the only
     * exception thrown in this body, so the two declared exceptions can only come from the calls
     * it makes.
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
    ): SpikeBodyData {
        val ranges = HealthDataUtils.splitByDay(from, to)
        
        // fromQuery and toQuery are device-clock readings taken just before and after the read.
        // They are sent along with the requested from and to, so the API gets both the requested
        // window and when the read ran.
        val fromQuery = OffsetDateTime.now()
        val rawData = healthConnectManager.readBodyRawData(ranges)
        val toQuery = OffsetDateTime.now()
        
        logger?.let { ListLog.logList("SpikeBodyDataType.getData() with rawData: ", rawData, it) }
        
        // Any result other than Success, whatever it carries, is logged and then turned into
        // SpikeServerException. Its details reach only the logger, and with a null logger they are
        // lost.
        when (val result = zenleDor.requestData(rawData, SpikeRawDataType.BODY, from, to, 
            fromQuery, toQuery, spikeUserId)) {
            is Success -> {
                logger?.let { ObjectInfoLog.logObject("SpikeBodyDataType.getData() success with result: ", result, it) }
                
                val response = result.data
                // The response's dates may be null, and ?.let keeps a null as null instead of
                // passing it to parseDateTime.
                return SpikeBodyData(
                    dateFrom = response.dateFrom?.let { HealthDataUtils.parseDateTime(it, logger) },
                    dateTo = response.dateTo?.let { HealthDataUtils.parseDateTime(it, logger) },
                    endUserId = response.endUserId,
                    sources = response.sources,
                    collectedAt = response.collectedAt?.let { HealthDataUtils.parseDateTime(it, logger) },
                    entries = response.entries
                )
            }
            else -> {
                logger?.let { ObjectErrorLog.logObject("SpikeBodyDataType.getData() failed with result: ", result, it) }
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
    
    /**
     * Runs the same read as getData but sends through requestWebhookJob, whose Success is expected to
     * carry a SpikeWebhookJobResponse.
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
        val rawData = healthConnectManager.readBodyRawData(ranges)
        val toQuery = OffsetDateTime.now()
        
        logger?.let { ListLog.logList("SpikeBodyDataType.postData() with rawData: ", rawData, it) }
        
        when (val result = zenleDor.requestWebhookJob(rawData, SpikeRawDataType.BODY, from, to, 
            fromQuery, toQuery, spikeUserId)) {
            is Success -> {
                logger?.let { ObjectInfoLog.logObject("SpikeBodyDataType.postData() success with result: ", result, it) }
                
                val response = result.data
                // Unlike getData, every date here is parsed without a null check. dataType = this
                // records which data type produced the job.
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
                logger?.let { ObjectErrorLog.logObject("SpikeBodyDataType.postData() failed with result: ", result, it) }
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
