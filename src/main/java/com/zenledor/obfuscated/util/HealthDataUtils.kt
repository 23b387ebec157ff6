/*
 * Stateless helpers for Health Connect data: sleep-stage durations, the largest per-app step
 * total, average RMSSD, splitting a span into day ranges, and formatting or parsing offset
 * date-times. Day splitting uses the offsets of the supplied values.
 */
package com.zenledor.obfuscated.util

import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord

import com.zenledor.obfuscated.logger.Logger
import com.zenledor.obfuscated.time.TimeRange

import java.time.Instant
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit

object HealthDataUtils {
    // ── Sleep stage sums ─────────────────────────────────────────────────────

    fun sumStageSeconds(
        stages: List<SleepSessionRecord.Stage>,
        type: Int,
    ): Long =
        stages
            .sumOf {
                // Each matching stage adds its whole-second span, so sub-second parts are dropped:
                // 10:00:00.9 to 10:00:05.1 counts 5 s.
                if (it.stage == type) {
                    it.endTime.epochSecond - it.startTime.epochSecond
                } else {
                    0L
                }
            }

    // ── Max steps per package ────────────────────────────────────────────────

    /**
     * Sums step counts per data-origin package, then returns the maximum total,
     * or 0 when there are no records.
     */
    fun maxStepsPerPackage(records: List<StepsRecord>): Long {
        // Totals are kept per package and only the largest is returned, so app A with 3000+2000
        // and app B with 4000 gives 5000, not 9000.
        val countsByPackage =
            records
                .groupBy { it.metadata.dataOrigin.packageName }
                .mapValues { (_, list) -> list.sumOf { it.count } }

        return countsByPackage.values.maxOrNull() ?: 0L
    }

    // ── Average RMSSD ────────────────────────────────────────────────────────

    fun averageRmssd(records: List<HeartRateVariabilityRmssdRecord>): Double? {
        var sumHrv = 0.0
        records.forEach { sumHrv += it.heartRateVariabilityMillis }
        // A zero sum counts as no data, so an empty list gives null instead of dividing by zero;
        // all-zero readings also give null.
        return if (sumHrv == 0.0) null else (sumHrv / records.size)
    }

    // ── Day-boundary splitting ───────────────────────────────────────────────

    fun splitByDay(
        start: OffsetDateTime?,
        end: OffsetDateTime?,
    ): ArrayList<TimeRange> {
        val ranges = ArrayList<TimeRange>()
        // Truncation keeps the offset but moves to midnight, so the first range starts at the
        // start of that day; a null start or end means now.
        var cursor = (start ?: OffsetDateTime.now()).truncatedTo(ChronoUnit.DAYS)
        val finalEnd =
            (end ?: OffsetDateTime.now())
                .truncatedTo(ChronoUnit.DAYS)
                .plusDays(1)
                .minusNanos(1)

        // Emits full days before the end day: start Mon 14:00, end Wed 09:00 gives Mon and Tue,
        // leaving the cursor at Wed midnight.
        while (cursor.truncatedTo(ChronoUnit.DAYS).isBefore(finalEnd.truncatedTo(ChronoUnit.DAYS))) {
            val nextDay = cursor.truncatedTo(ChronoUnit.DAYS).plusDays(1)
            val dayEnd = nextDay.minusNanos(1).toInstant()
            ranges.add(TimeRange(cursor.toInstant(), dayEnd))
            cursor = nextDay
        }

        // The cursor is a midnight and finalEnd ends at the day's last nanosecond, so this holds
        // and the end day is added as the last range.
        if (!cursor.isEqual(finalEnd)) {
            ranges.add(TimeRange(cursor.toInstant(), finalEnd.toInstant()))
        }
        return ranges
    }

    // ── Date/time formatting ─────────────────────────────────────────────────

    fun formatDateTime(dt: OffsetDateTime): String =
        DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .appendFraction(ChronoField.MILLI_OF_SECOND, 2, 3, true)
            .appendOffset("+HH:MM", "Z")
            .toFormatter()
            .format(dt)
            .replace(" ", "T")

    /**
     * Falls back to the offset in force now, not at the instant. The fraction prints 500 ms as .50
     * and 123 ms as .123; a zero offset prints Z.
     */
    fun formatInstant(
        instant: Instant,
        zoneOffset: ZoneOffset?,
    ): String {
        val offsetDateTime =
            OffsetDateTime.ofInstant(
                instant,
                zoneOffset ?: OffsetTime.now().offset,
            )

        return DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .appendFraction(ChronoField.MILLI_OF_SECOND, 2, 3, true)
            .appendOffset("+HH:MM", "Z")
            .toFormatter()
            .format(offsetDateTime)
            .replace(" ", "T")
    }

    fun parseDateTime(
        dateTimeString: String,
        logger: Logger?,
    ): OffsetDateTime =
        try {
            logger?.debug("Parsing date string: $dateTimeString")
            // Needs ISO-8601 with an offset such as T10:00:00+02:00; other strings fall back to
            // now rather than throwing.
            OffsetDateTime.parse(dateTimeString)
        } catch (e: DateTimeParseException) {
            logger?.warn("Error parsing date string: $dateTimeString. Using current time instead.")
            OffsetDateTime.now()
        }
}
