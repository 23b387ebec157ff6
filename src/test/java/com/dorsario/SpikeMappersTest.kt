/*
 * Checks the mappers between SpikeDataTypes values and their strings, and from each exception to
 * its string code, without any Android runtime.
 */
package com.dorsario

import com.zenledor.SpikeDataTypes
import com.zenledor.SpikeExceptions
import com.zenledor.apiv3.healthconnect.HealthConnectAvailabilityStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SpikeMappersTest {
    /**
     * Twelve types in all; the distinct-string check below counts on exactly this many entries.
     */
    private val allTypes = listOf(
        SpikeDataTypes.ACTIVITIES_STREAM, SpikeDataTypes.ACTIVITIES_SUMMARY, SpikeDataTypes.BODY,
        SpikeDataTypes.BREATHING, SpikeDataTypes.CALORIES, SpikeDataTypes.DISTANCE, SpikeDataTypes.GLUCOSE,
        SpikeDataTypes.HEART_RATE, SpikeDataTypes.OXYGEN_SATURATION, SpikeDataTypes.SLEEP, SpikeDataTypes.STEPS,
        SpikeDataTypes.STEPS_INTRADAY,
    )

    @Test
    fun everyDataTypeSurvivesTheStringRoundTrip() {
        // assertSame demands that each type comes back as the very same instance after the trip to
        // a string and back, not just an equal one.
        allTypes.forEach { assertSame(it, it.toStringType().toSpikeDataType()) }
        // If two types shared one string, the set would shrink below 12, and one of them could not
        // survive the round trip above.
        assertEquals(12, allTypes.map { it.toStringType() }.toSet().size)
    }

    @Test
    fun anUnknownStringGivesActivitiesSummary() {
        // A string that matches no type falls back to ACTIVITIES_SUMMARY rather than throwing, so
        // a bad string silently becomes a valid type.
        assertSame(SpikeDataTypes.ACTIVITIES_SUMMARY, "hearts".toSpikeDataType())
    }

    @Test
    fun mapExceptionFollowsTheOrderOfItsBranches() {
        // Each specific exception maps to its own class name, while ZenleDorException with code
        // 401 and the not-available exception both fall through to the generic "SpikeException"
        // code.
        val expected = listOf(
            SpikeExceptions.SpikeException("x") to "SpikeException",
            SpikeExceptions.SpikeConnectionIsClosedException to "SpikeConnectionIsClosedException",
            SpikeExceptions.SpikeInvalidCredentialsException to "SpikeInvalidCredentialsException",
            SpikeExceptions.SpikeInvalidDateRangeException to "SpikeInvalidDateRangeException",
            SpikeExceptions.SpikeInvalidCallbackUrlException to "SpikeInvalidCallbackUrlException",
            SpikeExceptions.SpikePermissionsNotGrantedException to "SpikePermissionsNotGrantedException",
            SpikeExceptions.SpikeServerException() to "SpikeServerException",
            SpikeExceptions.ZenleDorException(401, null) to "SpikeException",
            SpikeExceptions.SpikeHealthConnectNotAvailableException(HealthConnectAvailabilityStatus.NOT_INSTALLED) to "SpikeException",
        )
        expected.forEach { (exception, code) -> assertEquals(code, exception.mapException()) }
    }
}
