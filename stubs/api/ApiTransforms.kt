// Part of the stand-in for the remote health-data HTTP API (see ApiStandIn.kt), used by the tests and
// the example: turns one raw entry of a data type (the shape of network/request/*RawData) into one
// processed entry (the shape of network/response/*ResponseData), computed from the raw values. Fields
// with nothing to feed them stay null. Units pass through unchanged; timezone offsets become seconds.
package com.zenledor.stubs

import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlin.math.roundToInt
import kotlin.math.roundToLong

internal typealias J = Map<String, Any?>

internal object ApiTransforms {
    const val SOURCE = "health_connect"
    val dataTypes = setOf("steps", "steps_intraday", "sleep", "heart", "glucose", "distance", "calories",
        "breathing", "oxygen_saturation", "body", "activities_summary", "activities_stream")

    fun process(type: String, e: J): Map<String, Any?> = when (type) {
        "steps" -> steps(e)
        "steps_intraday" -> stepsIntraday(e)
        "sleep" -> sleep(e)
        "heart" -> heart(e)
        "glucose" -> glucose(e)
        "distance" -> distance(e)
        "calories" -> calories(e)
        "breathing" -> breathing(e)
        "oxygen_saturation" -> oxygen(e)
        "body" -> body(e)
        "activities_summary" -> activitiesSummary(e)
        "activities_stream" -> activitiesStream(e)
        else -> throw IllegalArgumentException(type)
    }

    // ── Reading the generic JSON ─────────────────────────────────────────────
    private fun J.str(k: String) = (this[k] as? String)?.takeIf { it.isNotBlank() }
    private fun J.num(k: String) = (this[k] as? Number)?.toDouble()
    @Suppress("UNCHECKED_CAST")
    private fun J.obj(k: String) = this[k] as? J ?: emptyMap()
    @Suppress("UNCHECKED_CAST")
    private fun J.list(k: String) = (this[k] as? List<*>)?.filterIsInstance<Map<*, *>>()?.map { it as J } ?: emptyList()
    private fun Double?.int() = this?.roundToInt()
    private fun Double?.long() = this?.roundToLong()

    /** A raw reading with a value: its time ([timeKey]), value and the whole raw object. */
    private class Pt(val time: String?, val v: Double, val raw: J)
    private fun points(values: List<J>, timeKey: String = "startTime", valueKey: String = "value") =
        values.mapNotNull { r -> r.num(valueKey)?.let { Pt(r.str(timeKey), it, r) } }
    private fun List<Pt>.sum() = if (isEmpty()) null else sumOf { it.v }
    private fun List<Pt>.avg() = if (isEmpty()) null else sumOf { it.v } / size
    private fun List<Pt>.min() = minOfOrNull { it.v }
    private fun List<Pt>.max() = maxOfOrNull { it.v }

    private fun time(s: String?) = s?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
    /** The calendar date of a date or date-time string. */
    private fun day(s: String?) = s?.let { if (Regex("^\\d{4}-\\d{2}-\\d{2}.*").matches(it)) it.take(10) else it }
    /** An offset as seconds: a number is taken as is, "+02:00" becomes 7200; else the offset of [fallback]. */
    private fun tz(s: String?, fallback: String? = null): Int? = s?.toIntOrNull()
        ?: s?.let { runCatching { ZoneOffset.of(it).totalSeconds }.getOrNull() } ?: time(fallback)?.offset?.totalSeconds
    private fun seconds(from: String?, to: String?): Long? {
        val a = time(from) ?: return null
        return time(to)?.let { Duration.between(a, it).seconds }
    }
    /** The source of an entry: distinct record sources/packages, else Health Connect. */
    private fun source(vararg records: List<J>) = records.flatMap { it }
        .mapNotNull { it.str("source") ?: it.obj("metadata").str("packageName") }.distinct()
        .joinToString(",").ifEmpty { SOURCE }
    private fun series(pts: List<Pt>, key: String = "value", int: Boolean = false) =
        pts.map { mapOf("time" to it.time, key to if (int) it.v.int() else it.v) }

    // ── The data types ───────────────────────────────────────────────────────
    private fun steps(e: J): J {
        val pts = points(e.list("values"))
        return linkedMapOf("date" to day(e.str("date")), "intraday_data" to series(pts, int = true),
            "source" to source(e.list("values")), "value" to (pts.sum() ?: e.obj("summary").num("sum")).int())
    }

    private fun stepsIntraday(e: J): J {
        val pts = points(e.list("values"))
        return linkedMapOf("date" to day(e.str("date")), "intraday_data" to pts.map {
            linkedMapOf("value" to it.v.int(), "source" to it.raw.str("source"), "time_start" to it.time,
                "time_end" to it.raw.str("endTime"), "metadata" to metadata(it.raw["metadata"]))
        }, "source" to source(e.list("values")), "value" to (pts.sum() ?: e.obj("summary").num("sum")).int(),
            "timezone_offset" to tz(e.str("timezone_offset"), pts.firstOrNull()?.time))
    }

    /** Record metadata as a string map: a JSON object (or its text) flattened, other text kept as "value". */
    private fun metadata(m: Any?): Map<String, String?>? {
        val obj = if (m is String && m.isNotBlank()) runCatching { ApiStandIn.parseJson(m) }.getOrNull() ?: m else m
        return when (obj) {
            is Map<*, *> -> obj.entries.associate { (k, v) ->
                k.toString() to when (v) {
                    null, is String -> v as String?
                    is Number -> if (v.toDouble() % 1.0 == 0.0) v.toLong().toString() else v.toString()
                    else -> ApiStandIn.toJson(v)
                }
            }
            is String -> mapOf("value" to obj)
            else -> null
        }
    }

    private fun sleep(e: J): J {
        val s = e.obj("summary")
        val start = e.str("bedtime_start")
        val end = e.str("bedtime_end")
        val levels = e.list("levels").map { it to (seconds(it.str("startTime"), it.str("endTime")) ?: 0L) }
        fun stage(name: String): Int? = if (levels.isEmpty()) s.num(name).int()
            else levels.filter { it.first.str("level")?.lowercase()?.contains(name) == true }.sumOf { it.second }.toInt()
        val asleep = levels.filter { (l, _) -> l.str("level")?.lowercase().let { it != null && listOf("awake", "out", "unknown").none { w -> w in it } } }
        val total = s.num("total_sleep").int() ?: if (levels.isEmpty()) null else asleep.sumOf { it.second }.toInt()
        val inBed = seconds(start, end)?.toInt()
        return linkedMapOf("date" to day(end ?: start), "bedtime_start" to start, "bedtime_end" to end,
            "timezone_offset" to tz(e.str("timezone_offset"), start), "bedtime_duration" to inBed, "total_sleep" to total,
            "awake" to stage("awake"), "light" to stage("light"), "rem" to stage("rem"), "deep" to stage("deep"),
            "hr_lowest" to s.num("lowest_hr").int(), "hr_average" to s.num("avg_hr").int(),
            "efficiency" to (s.num("efficiency") ?: if (total != null && inBed != null && inBed > 0) 100.0 * total / inBed else null),
            "latency" to s.num("latency").int(), "temperature_delta" to s.num("temperature_delta"),
            "average_hrv" to s.num("avg_hrv").int(), "respiratory_rate" to null,
            "standardized_sleep_score" to s.num("sleep_score").int(), "source_specific_sleep_score" to null,
            "source" to source(e.list("levels")), "levels" to levels.map { (l, secs) ->
                linkedMapOf("date_time" to l.str("startTime"), "level" to l.str("level"), "seconds" to secs.toInt())
            })
    }

    private fun heart(e: J): J {
        val hr = e.obj("heartRate")
        val rest = e.obj("restingHeartRate")
        val hrv = e.obj("heartRateVariability")
        val pts = points(hr.list("values"))
        val hrvPts = points(hrv.list("values"))
        val sum = hr.obj("summary")
        return linkedMapOf("date" to day(e.str("date")), "time_zone_offset" to tz(e.str("timezone_offset"), pts.firstOrNull()?.time),
            "resting_hr" to (points(rest.list("values")).avg() ?: rest.obj("summary").num("avg")),
            "min_hr" to (pts.min() ?: sum.num("min")), "avg_hr" to (pts.avg() ?: sum.num("avg")), "max_hr" to (pts.max() ?: sum.num("max")),
            "heart_rate_samples" to series(pts),
            "heart_rate_variability" to linkedMapOf("day_hrv" to (hrvPts.avg() ?: hrv.obj("summary").num("day_avg")),
                "sleep_hrv" to hrv.obj("summary").num("sleep")),
            "intraday_hrv" to hrvPts.map {
                mapOf("time" to it.time, "value" to linkedMapOf("rmssd" to it.v, "coverage" to it.raw.num("coverage"),
                    "hf" to it.raw.num("hf"), "lf" to it.raw.num("if")))
            }, "source" to source(hr.list("values"), rest.list("values"), hrv.list("values")))
    }

    private fun glucose(e: J): J {
        val pts = points(e.list("values"))
        return linkedMapOf("date" to day(e.str("date")), "avg_value" to (pts.avg() ?: e.obj("summary").num("avg")), "unit" to null,
            "source" to source(e.list("values")), "intraday_data" to pts.map {
                linkedMapOf("time" to it.time, "value" to it.v, "realtime_value" to null, "smoothed_value" to null,
                    "status" to null, "trend" to null, "trend_rate" to null)
            })
    }

    private fun distance(e: J): J {
        val pts = points(e.list("values"))
        return linkedMapOf("date" to day(e.str("date")), "intraday_data" to series(pts, int = true),
            "source" to source(e.list("values")), "value" to (pts.sum() ?: e.obj("summary").num("sum")).int())
    }

    /** Points are the total-calorie records (else the active ones), with level/mets of the active record at that time. */
    private fun calories(e: J): J {
        val total = e.obj("totalCaloriesBurned")
        val active = e.obj("activeCaloriesBurned")
        val totalPts = points(total.list("values"))
        val activePts = points(active.list("values"))
        val activeAt = activePts.associateBy { it.time }
        return linkedMapOf("date" to day(e.str("date")), "intraday_data" to totalPts.ifEmpty { activePts }.map {
            val a = activeAt[it.time]?.raw
            linkedMapOf("level" to a?.num("level").int(), "mets" to a?.num("mets").int(), "time" to it.time, "value" to it.v)
        }, "source" to source(total.list("values"), active.list("values")),
            "value" to (totalPts.sum() ?: total.obj("summary").num("sum") ?: activePts.sum() ?: active.obj("summary").num("sum")).int())
    }

    private fun breathing(e: J): J {
        val pts = points(e.list("values"))
        return linkedMapOf("avg_value" to (pts.avg() ?: e.obj("summary").num("avg")).int(), "date" to day(e.str("date")),
            "source" to source(e.list("values")), "intraday_data" to series(pts, int = true))
    }

    private fun oxygen(e: J): J {
        val pts = points(e.list("values"))
        val s = e.obj("summary")
        return linkedMapOf("date" to day(e.str("date")), "avg" to (pts.avg() ?: s.num("avg")), "max" to (pts.max() ?: s.num("max")),
            "min" to (pts.min() ?: s.num("min")), "intraday_data" to series(pts), "source" to source(e.list("values")))
    }

    /** A body measure: the average of its values (else its stats' avg) and its timeseries; null when it has neither. */
    private fun measure(m: J, key: String = "value"): J? {
        val pts = points(m.list("values"), "Time")
        val value = pts.avg() ?: m.obj("stats").num("avg") ?: return null
        return linkedMapOf(key to value, "timeseries" to pts.map { mapOf("timestamp" to it.time, key to it.v) })
    }

    private fun body(e: J): J {
        fun temp(k: String) = measure(e.obj(k), "temperature_celsius")
        val skin = temp("skinTemperature")
        val core = temp("coreTemperature")
        val pressure = e.obj("bloodPressure").list("values").filter { it.num("valueSystolic") != null || it.num("valueDiastolic") != null }
        return linkedMapOf("source" to SOURCE, "timezone_offset" to tz(null, e.str("date")),
            "body_data" to linkedMapOf("weight_kg" to measure(e.obj("weight")), "height_cm" to measure(e.obj("height")),
                "BMI" to measure(e.obj("bmi")), "bodyfat_percentage" to measure(e.obj("bodyFatPercentage")),
                "bone_mass_g" to measure(e.obj("boneMass")), "muscle_mass_g" to measure(e.obj("muscleMass")),
                "water_percentage" to measure(e.obj("waterPercentage"))),
            "temperature_data" to if (skin == null && core == null) null else linkedMapOf("skin_temperature" to skin,
                "core_temperature" to core, "baseline_core_temperature" to null, "diff_from_baseline_temperature" to null),
            "blood_pressure_data" to pressure.map {
                linkedMapOf("timestamp" to it.str("Time"), "systolic_blood_pressure" to it.num("valueSystolic").int(),
                    "diastolic_blood_pressure" to it.num("valueDiastolic").int())
            })
    }

    private fun activitiesSummary(e: J): J {
        val total = e.num("calories_total") ?: e.num("calories_active")?.let { a -> e.num("calories_bmr")?.let { a + it } }
        return linkedMapOf("avg_hr" to e.num("avg_hr").int(), "avg_stress_level" to null, "calories_active" to e.num("calories_active").int(),
            "calories_bmr" to e.num("calories_bmr").int(), "calories_total" to total.int(), "daily_movement" to null,
            "date" to day(e.str("date")), "distance" to e.num("distance"), "elevation" to e.num("elevation").int(),
            "floors" to e.num("floors").int(), "high" to null, "high_stress_duration" to null, "low" to null,
            "low_stress_duration" to null, "max_hr" to e.num("max_hr").int(), "max_stress_level" to null, "medium" to null,
            "medium_stress_duration" to null, "min_hr" to e.num("min_hr").int(), "resting_hr" to e.num("resting_hr").int(),
            "sedentary_minutes" to null, "source" to SOURCE, "steps" to e.num("steps").int(), "stress_duration" to null,
            "provider_timestamp" to null)
    }

    /** Copies the session's figures; moving time falls back to the session length, speed to distance/time. */
    private fun activitiesStream(e: J): J {
        val start = e.str("time_start")
        val moving = e.num("moving_time").long() ?: seconds(start, e.str("time_end"))
        val avgSpeed = e.num("avg_speed") ?: e.num("distance")?.let { d -> moving?.takeIf { it > 0 }?.let { d / it } }
        val maxSpeed = e.num("max_speed")
        return linkedMapOf("activity_name" to e.str("activity_name"), "activity_type_id" to e.num("activity_type_id").long()?.toString(),
            "average_watts" to e.num("avg_watts").int(), "avg_hr" to e.num("avg_hr").int(), "avg_hr_variability" to e.num("avg_hrv").int(),
            "avg_speed" to avgSpeed, "calories" to e.num("calories").int(), "device_watts" to e.num("device_watts")?.let { it > 0 },
            "distance" to e.num("distance").int(), "elev_high" to e.num("elev_high"), "elev_low" to e.num("elev_low"),
            "hr_zones" to null, "laps" to e.list("laps").mapNotNull { l -> l.num("startTime").long()?.let { mapOf("time_start" to it.toString()) } },
            "map" to e.str("map"), "max_hr" to e.num("max_hr").int(),
            "max_pace_in_minutes_per_kilometer" to maxSpeed?.takeIf { it > 0 }?.let { 1000.0 / (it * 60) },
            "max_speed" to maxSpeed, "max_watts" to e.num("max_watts").int(), "min_hr" to e.num("min_hr").int(),
            "moving_time" to moving?.toInt(), "provider_activity_name" to null, "provider_activity_type_id" to null,
            "provider_activity_id" to null, "provider_user_id" to null, "samples" to null, "source" to SOURCE,
            "manual" to e.num("recording_method")?.let { it.toInt() == 3 }, "steps" to e.num("steps").int(),
            "time_end" to e.str("time_end"), "time_start" to start, "timezone_offset" to tz(e.str("timezone_offset"), start),
            "total_elevation_gain" to e.num("total_elevation_gain"), "total_elevation_loss" to null,
            "weighted_average_watts" to e.num("weighted_avg_watts").int(), "original_source" to null)
    }
}
