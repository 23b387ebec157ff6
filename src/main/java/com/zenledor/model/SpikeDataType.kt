/*
 * Sets the contract each health data type implements: getData sends records and returns typed
 * data, and postData submits a webhook job. Both take the same reader, API client, user id, time
 * window and optional logger.
 */
package com.zenledor.model

import com.zenledor.SpikeExceptions
import com.zenledor.obfuscated.health.HealthRecordReader
import com.zenledor.obfuscated.logger.Logger
import com.zenledor.obfuscated.model.ZenleDor
import java.time.OffsetDateTime

/**
 * T is declared out, so a type built for a specific SpikeData subtype can stand wherever
 * SpikeDataType<SpikeData> is expected.
 */
abstract class SpikeDataType<out T : SpikeData> {
    @Throws(
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class
    )
    /**
     * Overrides inherit this null logger default, because Kotlin does not let an override
     * redeclare default values.
     */
    internal abstract suspend fun getData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger? = null
    ): T

    @Throws(
        SpikeExceptions.ZenleDorException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class
    )
    internal abstract suspend fun postData(
        healthConnectManager: HealthRecordReader,
        zenleDor: ZenleDor,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: Logger? = null
    ): SpikeWebhookJob
}
