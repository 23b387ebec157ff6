// A stand-in for Health Connect, the device's health store: an in-memory HealthConnectClient used by
// the tests and the example in place of the Health Connect app. Under Robolectric,
// ShadowHealthConnectClientCompanion hands it to HealthConnectClient.getOrCreate(context).
//
// Seeding: Metadata's constructor is internal in connect-client 1.1.0, so a test cannot give a record
// its data origin. As in the real store, the origin is the app that inserts: `client.insertRecords`
// credits `callerPackageName` (the package of the context last given to getOrCreate), and
// `insertFrom("com.example.watch", records)` credits another app. Build records with any factory,
// e.g. `Metadata.manualEntry()` or `Metadata.autoRecorded(Device(type = Device.TYPE_WATCH))`: an
// insert gives the record object itself a fresh id, origin and last-modified time, and keeps its
// recording method, device and client record id. Permissions (`grantedPermissions`), features
// (`featureStatus`, absent = available) and `sdkStatus` are set directly; `reset()` clears them all.
//
// Time rules (a local-time filter is read in the default time zone):
// - readRecords: a record is in range when its start (an interval record's startTime, an
//   instantaneous record's time) is in [start, end), so a record crossing a boundary is read once,
//   in the window where it starts. Sorted by that time; page tokens are offsets.
// - aggregate: a total prorates each interval record by the share of it inside the window; a
//   min/max/avg uses the samples (or instantaneous records) whose time is in [start, end); basal
//   calories integrate each BasalMetabolicRateRecord from its time until the next one. A metric no
//   record contributes to is absent from the result, and without any BMR record there are no basal
//   calories.
// - aggregateGroupByDuration: the range is cut into timeRangeSlicer windows (the last one ends at
//   the range end; an open start begins at the earliest record, an open end is now) and every
//   slice is kept, an empty one with an empty result.
package com.zenledor.stubs

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToLong
import kotlin.reflect.KClass

object FakeHealthConnect {
    /** What `HealthConnectClient.getSdkStatus` answers; getOrCreate fails unless SDK_AVAILABLE. */
    @Volatile
    var sdkStatus: Int = HealthConnectClient.SDK_AVAILABLE

    /** The app that `client.insertRecords` credits; getOrCreate sets it to the context's package. */
    @Volatile
    var callerPackageName: String = ""

    /** The permissions the user granted; `revokeAllPermissions` empties it. */
    val grantedPermissions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Feature → FEATURE_STATUS_*; a feature not in the map is available. */
    val featureStatus: MutableMap<Int, Int> = ConcurrentHashMap()

    private val store = CopyOnWriteArrayList<Record>()

    /** Every stored record, in insertion order. */
    val records: List<Record>
        get() = store.toList()

    val client: HealthConnectClient = FakeHealthConnectClient()

    /** Stores [records] as written by the app [packageName] and returns their new ids. */
    fun insertFrom(packageName: String, records: List<Record>): List<String> =
        records.map { record ->
            val id = UUID.randomUUID().toString()
            val old = record.metadata
            val metadata = metadataConstructor.newInstance(
                old.recordingMethod, id, DataOrigin(packageName), Instant.now(),
                old.clientRecordId, old.clientRecordVersion, old.device
            )
            metadataField(record.javaClass).set(record, metadata)
            store += record
            id
        }

    fun reset() {
        store.clear()
        grantedPermissions.clear()
        featureStatus.clear()
        sdkStatus = HealthConnectClient.SDK_AVAILABLE
    }

    // Metadata's full constructor is internal to Kotlin callers, public in the bytecode.
    private val metadataConstructor = Metadata::class.java.getConstructor(
        Int::class.javaPrimitiveType, String::class.java, DataOrigin::class.java, Instant::class.java,
        String::class.java, Long::class.javaPrimitiveType, Device::class.java
    )

    private fun metadataField(type: Class<*>) =
        generateSequence<Class<*>>(type) { it.superclass }
            .firstNotNullOf { cls -> cls.declaredFields.firstOrNull { it.name == "metadata" } }
            .apply { isAccessible = true }
}

private class FakeHealthConnectClient : HealthConnectClient {
    override val permissionController: PermissionController = object : PermissionController {
        override suspend fun getGrantedPermissions(): Set<String> =
            FakeHealthConnect.grantedPermissions.toSet()

        override suspend fun revokeAllPermissions() = FakeHealthConnect.grantedPermissions.clear()
    }

    override val features: HealthConnectFeatures = object : HealthConnectFeatures {
        override fun getFeatureStatus(feature: Int): Int =
            FakeHealthConnect.featureStatus[feature] ?: HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }

    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse =
        InsertRecordsResponse(FakeHealthConnect.insertFrom(FakeHealthConnect.callerPackageName, records))

    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val window = request.timeRangeFilter.toWindow()
        val byStart = compareBy<Record> { it.start }
        val matching = recordsOf(request.recordType.java, request.dataOriginFilter)
            .filter { it.start in window }
            .sortedWith(if (request.ascendingOrder) byStart else byStart.reversed())
        val offset = request.pageToken?.let {
            requireNotNull(it.toIntOrNull()?.takeIf { n -> n >= 0 }) { "Invalid page token: $it" }
        } ?: 0
        val page = matching.drop(offset).take(request.pageSize)
        val next = offset + page.size
        @Suppress("UNCHECKED_CAST")
        return ReadRecordsResponse(page as List<T>, if (next < matching.size) next.toString() else null)
    }

    override suspend fun aggregate(request: AggregateRequest): AggregationResult =
        aggregate(
            request.field("metrics"),
            request.field<TimeRangeFilter>("timeRangeFilter").toWindow(),
            request.field("dataOriginFilter")
        )

    override suspend fun aggregateGroupByDuration(
        request: AggregateGroupByDurationRequest
    ): List<AggregationResultGroupedByDuration> {
        val metrics: Set<AggregateMetric<*>> = request.field("metrics")
        val origins: Set<DataOrigin> = request.field("dataOriginFilter")
        val slicer: Duration = request.field("timeRangeSlicer")
        require(!slicer.isZero && !slicer.isNegative) { "timeRangeSlicer must be positive" }
        val window = request.field<TimeRangeFilter>("timeRangeFilter").toWindow()
        val start = window.start
            ?: metrics.flatMap { recordsOf(howTo(it).recordType, origins) }.minOfOrNull { it.start }
            ?: return emptyList()
        val end = window.end ?: Instant.now()
        val slices = mutableListOf<AggregationResultGroupedByDuration>()
        var from = start
        while (from < end) {
            val to = minOf(from + slicer, end)
            val result = aggregate(metrics, Window(from, to), origins)
            val offset = ZoneId.systemDefault().rules.getOffset(from)
            slices += AggregationResultGroupedByDuration(result, from, to, offset)
            from = to
        }
        return slices
    }

    private fun aggregate(
        metrics: Set<AggregateMetric<*>>,
        window: Window,
        origins: Set<DataOrigin>
    ): AggregationResult {
        val longs = mutableMapOf<String, Long>()
        val doubles = mutableMapOf<String, Double>()
        val sources = mutableSetOf<DataOrigin>()
        for (metric in metrics) {
            val how = howTo(metric)
            val value = how.compute(recordsOf(how.recordType, origins), window) ?: continue
            if (how.isLong) {
                longs[metric.metricKey] = value.amount.roundToLong()
            } else {
                doubles[metric.metricKey] = value.amount
            }
            value.sources.mapTo(sources) { it.metadata.dataOrigin }
        }
        return AggregationResult(longs, doubles, sources)
    }

    private fun howTo(metric: AggregateMetric<*>): Aggregation =
        aggregations[metric.metricKey]
            ?: throw UnsupportedOperationException("FakeHealthConnect does not aggregate ${metric.metricKey}")

    private fun recordsOf(type: Class<*>, origins: Set<DataOrigin>): List<Record> =
        FakeHealthConnect.records.filter { record ->
            record.javaClass == type && (origins.isEmpty() || record.metadata.dataOrigin in origins)
        }

    override suspend fun updateRecords(records: List<Record>) = notUsed()

    override suspend fun deleteRecords(
        recordType: KClass<out Record>,
        recordIdsList: List<String>,
        clientRecordIdsList: List<String>
    ) = notUsed()

    override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) = notUsed()

    override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> =
        notUsed()

    override suspend fun aggregateGroupByPeriod(
        request: AggregateGroupByPeriodRequest
    ): List<AggregationResultGroupedByPeriod> = notUsed()

    override suspend fun getChangesToken(request: ChangesTokenRequest): String = notUsed()

    override suspend fun getChanges(changesToken: String): ChangesResponse = notUsed()

    private fun notUsed(): Nothing = throw UnsupportedOperationException("Not used by the project")
}

/** A time window [start, end); a null bound is open. */
private class Window(val start: Instant?, val end: Instant?) {
    operator fun contains(time: Instant): Boolean =
        (start == null || time >= start) && (end == null || time < end)

    fun overlap(from: Instant, to: Instant): Duration {
        val begin = if (start != null && start > from) start else from
        val finish = if (end != null && end < to) end else to
        return if (finish > begin) Duration.between(begin, finish) else Duration.ZERO
    }

    /** The share of [from, to) inside the window; a zero-length interval counts whole or not at all. */
    fun share(from: Instant, to: Instant): Double =
        if (from == to) {
            if (from in this) 1.0 else 0.0
        } else {
            overlap(from, to).inSeconds() / Duration.between(from, to).inSeconds()
        }
}

private fun TimeRangeFilter.toWindow(): Window {
    val zone = ZoneId.systemDefault()
    return Window(
        startTime ?: localStartTime?.atZone(zone)?.toInstant(),
        endTime ?: localEndTime?.atZone(zone)?.toInstant()
    )
}

private fun Duration.inSeconds(): Double = seconds + nano / 1e9

// IntervalRecord and InstantaneousRecord are internal to Kotlin callers; their getters are public.
private fun Record.instant(getter: String): Instant? =
    javaClass.methods.firstOrNull { it.name == getter && it.parameterCount == 0 }?.invoke(this) as Instant?

/** An interval record's startTime, an instantaneous record's time. */
private val Record.start: Instant
    get() = instant("getStartTime") ?: instant("getTime")
        ?: throw IllegalArgumentException("Record without a time: ${javaClass.simpleName}")

/** An interval record's endTime, an instantaneous record's time. */
private val Record.end: Instant
    get() = instant("getEndTime") ?: start

/** The requests keep their fields internal; the stand-in reads them as the real client does. */
@Suppress("UNCHECKED_CAST")
private fun <T> Any.field(name: String): T =
    javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

private class Value(val amount: Double, val sources: List<Record>)

private class Aggregation(
    val recordType: Class<out Record>,
    val isLong: Boolean,
    val compute: (List<Record>, Window) -> Value?
)

/** A sum over interval records, each prorated by its share inside the window. */
private inline fun <reified R : Record> total(
    isLong: Boolean = false,
    crossinline amount: (R) -> Double?
) = Aggregation(R::class.java, isLong) { records, window ->
    var sum = 0.0
    val used = mutableListOf<Record>()
    for (record in records) {
        record as R
        val value = amount(record) ?: continue
        val share = window.share(record.start, record.end)
        if (share > 0.0) {
            sum += value * share
            used += record
        }
    }
    if (used.isEmpty()) null else Value(sum, used)
}

/** A statistic ([stat]: min, max or average) over the timed values inside the window. */
private inline fun <reified R : Record> points(
    isLong: Boolean,
    crossinline stat: (List<Double>) -> Double,
    crossinline values: (R) -> List<Pair<Instant, Double>>
) = Aggregation(R::class.java, isLong) { records, window ->
    val used = mutableListOf<Record>()
    val inside = mutableListOf<Double>()
    for (record in records) {
        val found = values(record as R).filter { it.first in window }
        if (found.isNotEmpty()) {
            used += record
            found.mapTo(inside) { it.second }
        }
    }
    if (used.isEmpty()) null else Value(stat(inside), used)
}

/** Basal calories: each rate holds from its time until the next record (or the window end). */
private fun basalCalories() = Aggregation(BasalMetabolicRateRecord::class.java, false) { records, window ->
    val rates = records.map { it as BasalMetabolicRateRecord }.sortedBy { it.time }
    var kilocalories = 0.0
    val used = mutableListOf<Record>()
    rates.forEachIndexed { i, rate ->
        val until = rates.getOrNull(i + 1)?.time ?: window.end ?: Instant.now()
        val held = window.overlap(rate.time, until)
        if (!held.isZero) {
            kilocalories += rate.basalMetabolicRate.inKilocaloriesPerDay * held.inSeconds() / SECONDS_PER_DAY
            used += rate
        }
    }
    if (used.isEmpty()) null else Value(kilocalories, used)
}

private const val SECONDS_PER_DAY = 86_400.0

private val min: (List<Double>) -> Double = { it.min() }
private val max: (List<Double>) -> Double = { it.max() }
private val avg: (List<Double>) -> Double = { it.average() }

private fun restingBpm(record: RestingHeartRateRecord) = listOf(record.time to record.beatsPerMinute.toDouble())
private fun heartBpm(record: HeartRateRecord) = record.samples.map { it.time to it.beatsPerMinute.toDouble() }
private fun speed(record: SpeedRecord) = record.samples.map { it.time to it.speed.inMetersPerSecond }

// Raw values are in the units the metrics' converters read: counts and bpm as Long, energy in
// kilocalories, length in meters, speed in meters per second, floors as Double.
private val aggregations: Map<String, Aggregation> = mapOf(
    StepsRecord.COUNT_TOTAL to total<StepsRecord>(isLong = true) { it.count.toDouble() },
    DistanceRecord.DISTANCE_TOTAL to total<DistanceRecord> { it.distance.inMeters },
    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL to total<ActiveCaloriesBurnedRecord> { it.energy.inKilocalories },
    TotalCaloriesBurnedRecord.ENERGY_TOTAL to total<TotalCaloriesBurnedRecord> { it.energy.inKilocalories },
    FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL to total<FloorsClimbedRecord> { it.floors },
    ElevationGainedRecord.ELEVATION_GAINED_TOTAL to total<ElevationGainedRecord> { it.elevation.inMeters },
    NutritionRecord.ENERGY_TOTAL to total<NutritionRecord> { it.energy?.inKilocalories },
    BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL to basalCalories(),
    RestingHeartRateRecord.BPM_MIN to points(isLong = true, min, ::restingBpm),
    RestingHeartRateRecord.BPM_MAX to points(isLong = true, max, ::restingBpm),
    RestingHeartRateRecord.BPM_AVG to points(isLong = true, avg, ::restingBpm),
    HeartRateRecord.BPM_MIN to points(isLong = true, min, ::heartBpm),
    HeartRateRecord.BPM_MAX to points(isLong = true, max, ::heartBpm),
    HeartRateRecord.BPM_AVG to points(isLong = true, avg, ::heartBpm),
    SpeedRecord.SPEED_MIN to points(isLong = false, min, ::speed),
    SpeedRecord.SPEED_MAX to points(isLong = false, max, ::speed),
    SpeedRecord.SPEED_AVG to points(isLong = false, avg, ::speed),
).mapKeys { (metric, _) -> metric.metricKey }
