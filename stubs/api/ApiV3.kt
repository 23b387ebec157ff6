// Part of the stand-in for the remote health-data HTTP API (see ApiStandIn.kt), used by the tests and
// the example: the v3 endpoints. Health Connect pushes (records, hourly aggregation buckets) are kept
// per (application, application_user_id) of the token; the queries (daily statistics, records,
// activities, sleep, person, user info, integration URLs) are computed from what was pushed.
// Records are de-duplicated by metadata.id and buckets by (start, metric key): a later push replaces.
// A record's time is its startTime (instantaneous: time); a sleep session counts for statistics on
// the day it ends. A daily statistic covers the part of [from, to) inside its calendar day.
package com.zenledor.stubs

import com.zenledor.stubs.ApiStandIn.ApiError
import com.zenledor.stubs.ApiStandIn.Token
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone

/**
 * Keeps pushed data in memory, one Store per application and user pair, created on first use by
 * store(), and answers the query methods from it; every public method except integrationInitUrl
 * holds the instance lock. Pushed records become Rec objects, and EXTRACT turns each record type's
 * JSON into Pt values of named quantities; record types missing from EXTRACT give no values.
 * metrics() reduces those values through the METRICS table. statistics() groups them by calendar
 * day in the requested zone, and it takes pushed bucket values first, using record values only for
 * a day with no matching bucket.
 */
internal class ApiV3(private val baseUrl: () -> String) {
    /** A pushed record: its Health Connect type, the record's JSON and the JSON of its associated records. */
    private class Rec(val type: String, val json: J, val associated: List<J>) {
        val id: String = (json.at("metadata", "id") as? String)?.takeIf { it.isNotBlank() }
            ?: "$type@${json["startTime"] ?: json["time"]}@${json.at("metadata", "dataOrigin")}"
        val start: Instant = json.time("startTime") ?: json.time("time") ?: throw ApiError(400, "$type without startTime or time")
        val end: Instant = json.time("endTime") ?: start
        val manual = json.num("metadata", "recordingMethod") == MANUAL
        val isSession get() = type in SESSION_TYPES
    }
    /** One value of a quantity at a time, taken from a record. */
    private class Pt(val q: String, val t: Instant, val v: Double)
    private class Store {
        val records = LinkedHashMap<String, Rec>()
        val buckets = LinkedHashMap<Pair<Instant, String>, Double?>()
        val isEmpty get() = records.isEmpty() && buckets.isEmpty()
    }
    private class StatDef(val unit: String, val metric: String?, val bucketKey: String?, val scale: Double = 1.0)
    private class Query(val from: Instant, val to: Instant, val deviceOnly: Boolean, val include: List<String>?,
        val tags: Set<String>?, val excludeTags: Set<String>, val flags: Set<String>)

    private val stores = HashMap<Pair<String, String>, Store>()
    private fun store(t: Token) = stores.getOrPut(t.applicationId to t.applicationUserId) { Store() }

    // ── Pushes ───────────────────────────────────────────────────────────────
    fun pushRecords(t: Token, body: J): J = synchronized(this) {
        val type = body["record_type"] as? String ?: throw ApiError(400, "'record_type' must be a string")
        val items = body["records"] as? List<*> ?: throw ApiError(400, "'records' must be a list")
        val recs = items.map { item ->
            val json = item.at("record").asJ() ?: throw ApiError(400, "Each entry needs a 'record' object")
            Rec(type, json, item.list("associated"))
        }
        val s = store(t)
        recs.forEach { s.records.remove(it.id); s.records[it.id] = it }
        linkedMapOf("record_type" to type, "stored" to recs.size)
    }

    fun pushAggregations(t: Token, body: J): J = synchronized(this) {
        val buckets = body["buckets"] as? List<*> ?: throw ApiError(400, "'buckets' must be a list")
        val s = store(t)
        var n = 0
        for (b in buckets) {
            val bucket = b.asJ() ?: throw ApiError(400, "Buckets must be objects")
            val start = bucket.time("start_time") ?: throw ApiError(400, "Bucket without a valid start_time")
            (bucket["values"].asJ() ?: emptyMap()).forEach { (key, v) -> s.buckets[start to key] = v.num("value"); n++ }
        }
        linkedMapOf("buckets" to buckets.size, "values" to n)
    }

    // ── Queries ──────────────────────────────────────────────────────────────
    fun providerRecords(t: Token, body: J): J = synchronized(this) {
        val from = body.time("from_timestamp") ?: throw ApiError(400, "'from_timestamp' must be an ISO-8601 date-time")
        val to = body.time("to_timestamp") ?: throw ApiError(400, "'to_timestamp' must be an ISO-8601 date-time")
        val zone = TimeZone.getTimeZone(body["time_zone"] as? String ?: "UTC").toZoneId()
        val flags = body.strings("flags").orEmpty().toSet()
        val include = body.at("records", "include_metric_types")?.let { (it as? List<*>)?.map { m -> m.toString().lowercase() } }
        val q = Query(from, to, "PREFER_DEVICE_ONLY" in flags, include, body.strings("activity_tags")?.toSet(),
            body.strings("exclude_activity_tags").orEmpty().toSet(), flags)
        val ids = body.strings("record_ids")?.toSet()
        val nothing = body.strings("providers")?.let { "HEALTH_CONNECT" !in it } ?: false
        val s = store(t)
        val recs = if (nothing) emptyList() else s.records.values
            .filter { it.start >= from && it.start < to && !(q.deviceOnly && it.manual) && (ids == null || it.id in ids) }
            .sortedBy { it.start }
        val statsAsked = (body["statistics"] as? List<*>)?.map {
            val st = it.asJ() ?: throw ApiError(400, "Statistics must be objects")
            if (st["interval"] != "DAY") throw ApiError(400, "Unsupported interval '${st["interval"]}'")
            st["type"] as? String ?: throw ApiError(400, "A statistic needs a type")
        }
        val sessions = recs.filter { it.isSession && tagsPass(q, tagOf(it)) }
        val out = linkedMapOf<String, Any?>()
        if (!statsAsked.isNullOrEmpty()) out["statistics"] = if (nothing) emptyList() else statistics(s, statsAsked, q, zone)
        if ("ACTIVITIES_ONLY" in flags) out["activities"] = sessions.map { session(s, it, q) }
        if ("INCLUDE_SLEEP_METRICS" in flags) out["records"] = sessions.map { session(s, it, q) }
        else if ("ACTIVITIES_ONLY" !in flags && include != null) out["records"] = recs.filter { !it.isSession }.mapNotNull { r ->
            metrics(include, points(r.type, r.json)).takeIf { it.isNotEmpty() }?.let { record(r, it) }
        }
        out
    }

    fun person(t: Token): J = synchronized(this) {
        val recs = store(t).records.values
        val p = linkedMapOf<String, Any?>()
        for ((key, type, path) in listOf(Triple("height", "HeightRecord", "inMeters"), Triple("weight", "WeightRecord", "inKilograms"))) {
            val latest = recs.filter { it.type == type && it.json.num(key, path) != null }.maxByOrNull { it.start } ?: continue
            p[key] = latest.json.num(key, path); p["${key}At"] = latest.start.toString()
        }
        mapOf("person" to p)
    }

    fun userInfo(t: Token): J = synchronized(this) {
        linkedMapOf("application_id" to (t.applicationId.toIntOrNull() ?: t.applicationId), "application_user_id" to t.applicationUserId,
            "providers" to if (stores[t.applicationId to t.applicationUserId]?.isEmpty == false) listOf("health_connect") else emptyList())
    }

    fun integrationInitUrl(t: Token, provider: String): J {
        if (provider !in PROVIDERS) throw ApiError(404, "Unknown provider '$provider'")
        val user = java.net.URLEncoder.encode(t.applicationUserId, "UTF-8")
        return mapOf("path" to "${baseUrl()}v3/providers/$provider/integration/init?user=$user")
    }

    // ── Statistics ───────────────────────────────────────────────────────────
    private fun statistics(s: Store, types: List<String>, q: Query, zone: ZoneId): List<J> {
        val out = mutableListOf<J>()
        val recPts by lazy { s.records.values.filter { !(q.deviceOnly && it.manual) }.flatMap { points(it.type, it.json) } }
        for (type in types.distinct()) {
            val def = STATS[type] ?: continue
            val (qty, reduce) = def.metric?.let { METRICS[it] } ?: (null to SUM)
            var day = q.from.atZone(zone).toLocalDate()
            while (day.atStartOfDay(zone).toInstant() < q.to) {
                val start = day.atStartOfDay(zone); val end = day.plusDays(1).atStartOfDay(zone)
                val a = maxOf(start.toInstant(), q.from); val b = minOf(end.toInstant(), q.to)
                val fromBuckets = if (q.deviceOnly || def.bucketKey == null) emptyList()
                    else s.buckets.entries.filter { (k, v) -> k.second == def.bucketKey && k.first >= a && k.first < b && v != null }.map { it.value!! * def.scale }
                val values = fromBuckets.ifEmpty { recPts.filter { it.q == qty && it.t >= a && it.t < b }.map { it.v } }
                if (values.isNotEmpty()) out += linkedMapOf("start" to ISO.format(start), "end" to ISO.format(end), "type" to type,
                    "value" to reduce(values), "unit" to def.unit)
                day = day.plusDays(1)
            }
        }
        return out
    }

    // ── Records, activities and sleep ────────────────────────────────────────
    private fun record(r: Rec, metrics: Map<String, Double>?, extra: J = emptyMap()): J = linkedMapOf<String, Any?>(
        "recordId" to r.id, "provider" to "HEALTH_CONNECT", "inputMethod" to if (r.manual) "manual" else "device",
        "startAt" to r.start.toString(), "endAt" to r.end.toString(), "modifiedAt" to r.json.time("metadata", "lastModifiedTime")?.toString(),
    ).apply { putAll(extra); if (!metrics.isNullOrEmpty()) put("metrics", metrics) }.filterValues { it != null }

    private fun tagOf(r: Rec) = if (r.type == "SleepSessionRecord") "SLEEP" else "WORKOUT"
    private fun tagsPass(q: Query, tag: String) = tag !in q.excludeTags && (q.tags == null || tag in q.tags)

    /**
     * An exercise or sleep session: the metrics of its associated records (steps, distance, calories),
     * of samples (heart rate, HRV, SpO2, breathing, speed) inside it and, for sleep, sleep_duration.
     * Without include_metric_types an exercise gets every metric it has, a sleep only sleep_duration.
     */
    private fun session(s: Store, r: Rec, q: Query): J {
        val sleep = r.type == "SleepSessionRecord"
        val assoc = r.associated.mapNotNull { a ->
            val id = a.at("metadata", "id") as? String
            val type = s.records[id]?.type ?: guessType(a)
            if (q.deviceOnly && a.num("metadata", "recordingMethod") == MANUAL) null else points(type, a)
        }.flatten()
        val inside = if (q.include == null && sleep) emptyList() else s.records.values
            .filter { !it.isSession && !(q.deviceOnly && it.manual) }
            .flatMap { points(it.type, it.json) }.filter { it.q in SAMPLE_QUANTITIES && it.t >= r.start && it.t <= r.end }
        val wanted = (if (sleep) listOf("sleep_duration") else emptyList()) + (q.include ?: if (sleep) emptyList() else METRICS.keys.toList())
        val parts = if (sleep) r.json.list("stages").map { it to STAGES[it.num("stage")?.toInt()] }
            else if ("INCLUDE_SESSIONS" in q.flags) r.json.list("segments").map { it to it.num("segmentType")?.int() } else emptyList()
        val sessions = parts.map { (p, name) ->
            linkedMapOf("provider" to "HEALTH_CONNECT", "inputMethod" to if (r.manual) "manual" else "device",
                "startAt" to p.time("startTime")?.toString(), "endAt" to p.time("endTime")?.toString(), "activityType" to name)
                .filterValues { it != null }
        }
        val type = if (sleep) null else r.json.num("exerciseType")?.int()
        return record(r, metrics(wanted, points(r.type, r.json) + assoc + inside),
            linkedMapOf("activityTags" to listOf(tagOf(r)), "activityType" to type, "sessions" to sessions.ifEmpty { null }))
    }

    /** The type of an associated record, when its id was not pushed on its own, from its fields. */
    private fun guessType(a: J) = when {
        "count" in a -> "StepsRecord"
        "distance" in a -> "DistanceRecord"
        "energy" in a -> "TotalCaloriesBurnedRecord"
        else -> "?"
    }

    /** The requested metrics that [pts] give a value for, each reduced over its quantity's values. */
    private fun metrics(wanted: List<String>, pts: List<Pt>): Map<String, Double> = wanted.distinct().mapNotNull { m ->
        val (qty, reduce) = METRICS[m] ?: return@mapNotNull null
        pts.filter { it.q == qty }.map { it.v }.takeIf { it.isNotEmpty() }?.let { m to reduce(it) }
    }.toMap()

    private fun points(type: String, r: J): List<Pt> = EXTRACT[type]?.invoke(r) ?: emptyList()

    companion object {
        private const val MANUAL = 3.0
        private val ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        private val SESSION_TYPES = setOf("ExerciseSessionRecord", "SleepSessionRecord")
        private val PROVIDERS = setOf("health_connect", "garmin", "fitbit", "oura", "polar", "withings")
        private val SAMPLE_QUANTITIES = setOf("hr", "hrv", "spo2", "resp", "speed", "skin_temp")
        /** Health Connect's SleepSessionRecord.STAGE_TYPE_* constants. */
        private val STAGES = mapOf(0 to "unknown", 1 to "awake", 2 to "sleeping", 3 to "out_of_bed", 4 to "light",
            5 to "deep", 6 to "rem", 7 to "awake_in_bed")
        private val ASLEEP = setOf(2, 4, 5, 6)
        /** Health Connect's own factor (Energy: 0.2390057361 calories per joule), so its kcal survive the round trip. */
        private const val J_PER_KCAL = 1000 / 0.2390057361

        private val SUM: (List<Double>) -> Double = { it.sum() }
        private val AVG: (List<Double>) -> Double = { it.average() }
        private val MIN: (List<Double>) -> Double = { it.min() }
        private val MAX: (List<Double>) -> Double = { it.max() }

        /** Metric (MetricType wire value) → the quantity it reads and how its values combine. */
        private val METRICS: Map<String, Pair<String, (List<Double>) -> Double>> = mapOf(
            "steps_total" to ("steps" to SUM), "distance_total" to ("distance" to SUM),
            "calories_burned" to ("kcal_total" to SUM), "calories_burned_active" to ("kcal_active" to SUM),
            "calories_burned_basal" to ("bmr" to AVG), "calories_intake" to ("kcal_intake" to SUM),
            "floors_climbed" to ("floors" to SUM), "elevation_gain" to ("elevation" to SUM),
            "heartrate" to ("hr" to AVG), "heartrate_min" to ("hr" to MIN), "heartrate_max" to ("hr" to MAX),
            "heartrate_resting" to ("rhr" to AVG), "hrv_rmssd" to ("hrv" to AVG),
            "spo2" to ("spo2" to AVG), "spo2min" to ("spo2" to MIN), "spo2max" to ("spo2" to MAX),
            "sleep_breathing_rate" to ("resp" to AVG), "sleep_breathing_rate_min" to ("resp" to MIN),
            "sleep_breathing_rate_max" to ("resp" to MAX),
            "speed" to ("speed" to AVG), "speed_min" to ("speed" to MIN), "speed_max" to ("speed" to MAX),
            "height" to ("height" to AVG), "weight" to ("weight" to AVG), "vo2max" to ("vo2" to AVG),
            "body_temperature" to ("body_temp" to AVG), "skin_temperature" to ("skin_temp" to AVG),
            "sleep_duration" to ("sleep" to SUM),
        )

        /** StatisticsType → unit, the metric computed from records, and the aggregation key (scaled) of buckets. */
        private val STATS = mapOf(
            "STEPS" to StatDef("count", "steps_total", "Steps_count_total"),
            "DISTANCE_TOTAL" to StatDef("m", "distance_total", "Distance_distance_total"),
            "CALORIES_BURNED_ACTIVE" to StatDef("kcal", "calories_burned_active", "ActiveCaloriesBurned_energy_total", 1 / J_PER_KCAL),
            "CALORIES_BURNED_BASAL" to StatDef("kcal", null, "BasalCaloriesBurned_energy_total", 1 / J_PER_KCAL),
            "CALORIES_BURNED_TOTAL" to StatDef("kcal", "calories_burned", "TotalCaloriesBurned_energy_total", 1 / J_PER_KCAL),
            "HEARTRATE_RESTING" to StatDef("bpm", "heartrate_resting", "RestingHeartRate_bpm_avg"),
            "HEARTRATE" to StatDef("bpm", "heartrate", "HeartRateSeries_bpm_avg"),
            "HEARTRATE_MIN" to StatDef("bpm", "heartrate_min", "HeartRateSeries_bpm_min"),
            "HEARTRATE_MAX" to StatDef("bpm", "heartrate_max", "HeartRateSeries_bpm_max"),
            "SLEEP_DURATION_TOTAL" to StatDef("s", "sleep_duration", null),
        )

        /** One value of [path] at the record's start (or time). */
        private fun one(q: String, vararg path: String): (J) -> List<Pt> = { r ->
            listOfNotNull(r.num(*path)?.let { v -> (r.time("startTime") ?: r.time("time"))?.let { Pt(q, it, v) } })
        }
        /** One value per entry of [list] at the entry's time, [base] (a record field) added. */
        private fun series(q: String, list: String, vararg path: String, base: (J) -> Double? = { 0.0 }): (J) -> List<Pt> = { r ->
            val b = base(r)
            if (b == null) emptyList() else r.list(list).mapNotNull { s ->
                val t = s.time("time"); val v = s.num(*path)
                if (t != null && v != null) Pt(q, t, b + v) else null
            }
        }
        /** Seconds asleep: the sleeping stages, or the whole session when it has no stages; at the session's end. */
        private val sleep: (J) -> List<Pt> = { r ->
            val stages = r.list("stages")
            fun len(x: J) = x.time("startTime")?.let { a -> x.time("endTime")?.let { b -> (b.toEpochMilli() - a.toEpochMilli()) / 1000.0 } }
            val secs = if (stages.isEmpty()) len(r) else stages.filter { it.num("stage")?.toInt() in ASLEEP }.sumOf { len(it) ?: 0.0 }
            listOfNotNull(secs?.let { s -> r.time("endTime")?.let { Pt("sleep", it, s) } })
        }

        /** Health Connect record type → the quantities it carries. */
        private val EXTRACT: Map<String, (J) -> List<Pt>> = mapOf(
            "StepsRecord" to one("steps", "count"),
            "DistanceRecord" to one("distance", "distance", "inMeters"),
            "TotalCaloriesBurnedRecord" to one("kcal_total", "energy", "inKilocalories"),
            "ActiveCaloriesBurnedRecord" to one("kcal_active", "energy", "inKilocalories"),
            "BasalMetabolicRateRecord" to one("bmr", "basalMetabolicRate", "inKilocaloriesPerDay"),
            "NutritionRecord" to one("kcal_intake", "energy", "inKilocalories"),
            "FloorsClimbedRecord" to one("floors", "floors"),
            "ElevationGainedRecord" to one("elevation", "elevation", "inMeters"),
            "HeartRateRecord" to series("hr", "samples", "beatsPerMinute"),
            "SpeedRecord" to series("speed", "samples", "speed", "inMetersPerSecond"),
            "RestingHeartRateRecord" to one("rhr", "beatsPerMinute"),
            "HeartRateVariabilityRmssdRecord" to one("hrv", "heartRateVariabilityMillis"),
            "OxygenSaturationRecord" to one("spo2", "percentage", "value"),
            "RespiratoryRateRecord" to one("resp", "rate"),
            "HeightRecord" to one("height", "height", "inMeters"),
            "WeightRecord" to one("weight", "weight", "inKilograms"),
            "Vo2MaxRecord" to one("vo2", "vo2MillilitersPerMinuteKilogram"),
            "BodyTemperatureRecord" to one("body_temp", "temperature", "inCelsius"),
            "SkinTemperatureRecord" to { r ->
                series("skin_temp", "deltas", "delta", "inCelsius") { it.num("baseline", "inCelsius") }(r)
                    .ifEmpty { one("skin_temp", "baseline", "inCelsius")(r) }
            },
            "SleepSessionRecord" to sleep,
        )

        // ── Reading the generic JSON ─────────────────────────────────────────
        private fun Any?.asJ(): J? = (this as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }
        private fun Any?.at(vararg path: String): Any? = path.fold(this) { o, k -> (o as? Map<*, *>)?.get(k) }
        private fun Any?.num(vararg path: String) = when (val v = at(*path)) { is Number -> v.toDouble(); is String -> v.toDoubleOrNull(); else -> null }
        private fun Any?.time(vararg path: String) =
            (at(*path) as? String)?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }
        private fun Any?.list(key: String) = (at(key) as? List<*>).orEmpty().mapNotNull { it.asJ() }
        private fun J.strings(key: String) = (this[key] as? List<*>)?.map { it.toString() }
        private fun Double.int() = if (this % 1.0 == 0.0) toLong().toString() else toString()
    }
}
