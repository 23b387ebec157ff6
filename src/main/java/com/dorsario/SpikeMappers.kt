/*
 * Converts v2 library values into the strings JavaScript uses and back. It covers exception
 * objects to rejection codes, data types to and from their names, epoch millis to zoned
 * date-times, and availability to a name.
 */
package com.dorsario

import com.zenledor.SpikeDataTypes
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.model.SpikeData
import com.zenledor.model.SpikeDataType
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * SpikeException and SpikeServerException are matched by type, the other cases by object identity.
 * Anything unlisted falls back to "SpikeException".
 */
internal fun SpikeExceptions.mapException(): String {
    return when (this) {
        is SpikeExceptions.SpikeException -> "SpikeException"
        SpikeExceptions.SpikeConnectionIsClosedException -> "SpikeConnectionIsClosedException"
        SpikeExceptions.SpikeInvalidCredentialsException -> "SpikeInvalidCredentialsException"
        SpikeExceptions.SpikeInvalidDateRangeException -> "SpikeInvalidDateRangeException"
        SpikeExceptions.SpikeInvalidCallbackUrlException -> "SpikeInvalidCallbackUrlException"
        SpikeExceptions.SpikePermissionsNotGrantedException -> "SpikePermissionsNotGrantedException"
        is SpikeExceptions.SpikeServerException -> "SpikeServerException"
        else -> "SpikeException"
    }
}

/**
 * HEART_RATE's name is "heart", not "heart_rate". Any type not listed comes out as
 * "activities_summary".
 */
internal fun SpikeDataType<SpikeData>.toStringType(): String {
    return when (this) {
        SpikeDataTypes.GLUCOSE -> "glucose"
        SpikeDataTypes.HEART_RATE -> "heart"
        SpikeDataTypes.SLEEP -> "sleep"
        SpikeDataTypes.STEPS -> "steps"
        SpikeDataTypes.STEPS_INTRADAY -> "steps_intraday"
        SpikeDataTypes.ACTIVITIES_STREAM -> "activities_stream"
        SpikeDataTypes.ACTIVITIES_SUMMARY -> "activities_summary"
        SpikeDataTypes.BREATHING -> "breathing"
        SpikeDataTypes.CALORIES -> "calories"
        SpikeDataTypes.DISTANCE -> "distance"
        SpikeDataTypes.OXYGEN_SATURATION -> "oxygen_saturation"
        SpikeDataTypes.BODY -> "body"
        else -> "activities_summary"
    }
}

/**
 * The inverse of toStringType. Any unrecognised string, including a case mismatch such as "Steps",
 * becomes ACTIVITIES_SUMMARY instead of failing.
 */
internal fun String.toSpikeDataType(): SpikeDataType<SpikeData> {
    return when (this) {
        "breathing" -> SpikeDataTypes.BREATHING
        "calories" -> SpikeDataTypes.CALORIES
        "distance" -> SpikeDataTypes.DISTANCE
        "glucose" -> SpikeDataTypes.GLUCOSE
        "heart" -> SpikeDataTypes.HEART_RATE
        "oxygen_saturation" -> SpikeDataTypes.OXYGEN_SATURATION
        "sleep" -> SpikeDataTypes.SLEEP
        "steps" -> SpikeDataTypes.STEPS
        "steps_intraday" -> SpikeDataTypes.STEPS_INTRADAY
        "activities_summary" -> SpikeDataTypes.ACTIVITIES_SUMMARY
        "activities_stream" -> SpikeDataTypes.ACTIVITIES_STREAM
        "body" -> SpikeDataTypes.BODY
        else -> SpikeDataTypes.ACTIVITIES_SUMMARY
    }
}

/**
 * Uses the device's default zone, so the same millis can carry different offsets. For example, 0
 * in a UTC+2 zone gives 02:00 at offset +02:00.
 */
internal fun Long.millisToOffsetDateTime(): OffsetDateTime {
    return OffsetDateTime.ofInstant(
        Instant.ofEpochMilli(this),
        ZoneId.systemDefault()
    )
}

/**
 * Only two states exist here, unlike the three of the v3 status.
 */
internal fun HealthConnectAvailability.toStringType(): String {
    return when (this) {
        HealthConnectAvailability.INSTALLED -> "installed"
        HealthConnectAvailability.NOT_INSTALLED -> "notInstalled"
    }
}
