/*
 * Turns Health Connect reads into the v2 raw request entries, with one public reader per data
 * type. Each reader first runs check, either directly or through perDay. check validates the
 * ranges and compares the required read permissions with the cached grantedPermissions, refilling
 * that cache from the permission controller when it is empty or incomplete. Every read goes
 * through read and readAll, which page readRecords until no token is left; the builders then
 * format times with fmt and summarize with the null-on-empty helpers. grantedPermissions is the
 * only mutable state, shared by check, loadGrantedPermissions, checkPermissionsGranted and
 * skinTemperatureReadable, so calling loadGrantedPermissions beforehand is optional.
 */
package com.zenledor.obfuscated.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSegment
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.squareup.moshi.JsonAdapter
import com.zenledor.SpikeExceptions
import com.zenledor.SpikePackageChecker
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.network.request.ActiveCaloriesBurned
import com.zenledor.network.request.ActiveCaloriesRecord
import com.zenledor.network.request.ActiveCaloriesSummary
import com.zenledor.network.request.ActivitiesStreamRawData
import com.zenledor.network.request.ActivitiesSummaryRawData
import com.zenledor.network.request.BMI
import com.zenledor.network.request.BMIStats
import com.zenledor.network.request.BMIValue
import com.zenledor.network.request.BloodPressure
import com.zenledor.network.request.BloodPressureStats
import com.zenledor.network.request.BloodPressureValue
import com.zenledor.network.request.BodyFatPercentage
import com.zenledor.network.request.BodyFatPercentageStats
import com.zenledor.network.request.BodyFatPercentageValue
import com.zenledor.network.request.BodyRawData
import com.zenledor.network.request.BoneMass
import com.zenledor.network.request.BoneMassStats
import com.zenledor.network.request.BoneMassValue
import com.zenledor.network.request.BreathingRawData
import com.zenledor.network.request.BreathingRecord
import com.zenledor.network.request.BreathingSummary
import com.zenledor.network.request.CaloriesRawData
import com.zenledor.network.request.CoreTemperature
import com.zenledor.network.request.CoreTemperatureStats
import com.zenledor.network.request.CoreTemperatureValue
import com.zenledor.network.request.DistanceRawData
import com.zenledor.network.request.DistanceSummary
import com.zenledor.network.request.ExerciseShortRawData
import com.zenledor.network.request.GlucoseRawData
import com.zenledor.network.request.GlucoseRecord
import com.zenledor.network.request.GlucoseSummary
import com.zenledor.network.request.HCRecordMetadata
import com.zenledor.network.request.HeartRate
import com.zenledor.network.request.HeartRateRawData
import com.zenledor.network.request.HeartRateSummary
import com.zenledor.network.request.HeartRateValue
import com.zenledor.network.request.HeartRateVariability
import com.zenledor.network.request.HeartRateVariabilitySummary
import com.zenledor.network.request.HeartRateVariabilityValue
import com.zenledor.network.request.Height
import com.zenledor.network.request.HeightStats
import com.zenledor.network.request.HeightValue
import com.zenledor.network.request.Lap
import com.zenledor.network.request.Level
import com.zenledor.network.request.MuscleMass
import com.zenledor.network.request.MuscleMassStats
import com.zenledor.network.request.MuscleMassValue
import com.zenledor.network.request.OxygenSaturationRawData
import com.zenledor.network.request.OxygenSaturationSummary
import com.zenledor.network.request.RestingHeartRate
import com.zenledor.network.request.RestingHeartRateSummary
import com.zenledor.network.request.RestingHeartRateValue
import com.zenledor.network.request.SkinTemperature
import com.zenledor.network.request.SkinTemperatureStats
import com.zenledor.network.request.SkinTemperatureValue
import com.zenledor.network.request.SleepRawData
import com.zenledor.network.request.SleepSummary
import com.zenledor.network.request.StepsIntradayRawData
import com.zenledor.network.request.StepsIntradayRecord
import com.zenledor.network.request.StepsIntradaySummary
import com.zenledor.network.request.StepsRawData
import com.zenledor.network.request.StepsSummary
import com.zenledor.network.request.TotalCaloriesBurned
import com.zenledor.network.request.TotalCaloriesRecord
import com.zenledor.network.request.TotalCaloriesSummary
import com.zenledor.network.request.WaterPercentage
import com.zenledor.network.request.WaterPercentageStats
import com.zenledor.network.request.WaterPercentageValue
import com.zenledor.network.request.Weight
import com.zenledor.network.request.WeightStats
import com.zenledor.network.request.WeightValue
import com.zenledor.obfuscated.core.ApiClientHolder
import com.zenledor.obfuscated.logger.Logger
import com.zenledor.obfuscated.text.MetadataMapper
import com.zenledor.obfuscated.time.TimeRange
import com.zenledor.obfuscated.util.HealthDataUtils
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.reflect.KClass
import com.zenledor.network.request.DistanceRecord as DistanceEntry
import com.zenledor.network.request.OxygenSaturationRecord as OxygenSaturationEntry
import com.zenledor.network.request.StepsRecord as StepsEntry

/**
 * Reads Health Connect records and turns them into the `network/request` raw entries of the v2
 * data types: one entry per day range for the daily types, one per session for sleep and the
 * activities stream.
 *
 * Conventions of the entries built here:
 * - `date` is the start of the day range, `HealthDataUtils.formatInstant(range.start, null)` (the
 *   device's current offset); `timezone_offset` of a daily entry is that offset's id ("+02:00",
 *   "Z"), of a session entry the session's start offset.
 * - Every time is `HealthDataUtils.formatInstant(time, the record's own offset)`; an instantaneous
 *   record gives the same start and end time.
 * - Units: steps count, meters, kilocalories, bpm, milliseconds (HRV), percent (SpO2, body fat,
 *   water), mg/dL, breaths per minute, kg (weight), cm (height), grams (bone and muscle mass),
 *   degrees Celsius, mmHg, m/s, watts.
 * - Summaries are computed from the entries: `count` is the number of entries (0 when none) and
 *   avg/min/max/sum are null when there are none.
 *
 * Every reader first checks its ranges (none empty or reversed, else
 * [SpikeExceptions.SpikeInvalidDateRangeException]) and then its permissions against the granted
 * set, reloading it when not loaded or when it lacks one (else
 * [SpikeExceptions.SpikePermissionsNotGrantedException], also thrown when Health Connect refuses
 * a read with a SecurityException).
 */
internal class HealthRecordReader(
    private val context: Context,
    val logger: Logger?
) {
    /**
     * Created on first use, so building the reader and asking for availability never touch the
     * client; the first read or permission call creates it.
     */
    val healthConnectClient: HealthConnectClient by lazy { HealthConnectClient.getOrCreate(context) }

    /**
     * Read by [readBodyRawData]. Skin temperature is not in it: it is a Health Connect feature
     * that many providers lack, so it is read only when the feature is available and its
     * permission happens to be granted.
     */
    val body: Set<String> = readPermissions(
        WeightRecord::class,
        HeightRecord::class,
        BodyFatRecord::class,
        BoneMassRecord::class,
        LeanBodyMassRecord::class,
        BodyWaterMassRecord::class,
        BodyTemperatureRecord::class,
        BloodPressureRecord::class
    )

    /** Read by [readActivitiesStream]: the sessions and what was measured during them. */
    val activityStream: Set<String> = readPermissions(
        ExerciseSessionRecord::class,
        HeartRateRecord::class,
        HeartRateVariabilityRmssdRecord::class,
        DistanceRecord::class,
        ActiveCaloriesBurnedRecord::class,
        TotalCaloriesBurnedRecord::class,
        SpeedRecord::class,
        PowerRecord::class,
        ElevationGainedRecord::class,
        StepsRecord::class
    )

    /** Read by [readActivitiesSummaries]. */
    val dailySummary: Set<String> = readPermissions(
        StepsRecord::class,
        DistanceRecord::class,
        ActiveCaloriesBurnedRecord::class,
        TotalCaloriesBurnedRecord::class,
        HeartRateRecord::class,
        RestingHeartRateRecord::class,
        ElevationGainedRecord::class,
        FloorsClimbedRecord::class
    )

    // The sets of the other readers, the same as HealthConnectHelper.getRequiredPermissions.
    private val stepsPermissions = readPermissions(StepsRecord::class)
    /**
     * Intraday steps also read the exercise sessions of each day, so both permissions are required
     * up front.
     */
    private val intradayStepsPermissions = readPermissions(StepsRecord::class, ExerciseSessionRecord::class)
    /**
     * Sleep reads heart rate and HRV inside each session window, so those permissions are required
     * together with the session one.
     */
    private val sleepPermissions =
        readPermissions(SleepSessionRecord::class, HeartRateRecord::class, HeartRateVariabilityRmssdRecord::class)
    private val oxygenSaturationPermissions = readPermissions(OxygenSaturationRecord::class)
    /**
     * The heart rate reader reads all three record types for every day, so a missing resting heart
     * rate or HRV grant fails the whole call.
     */
    private val heartRatePermissions = readPermissions(
        HeartRateRecord::class, HeartRateVariabilityRmssdRecord::class, RestingHeartRateRecord::class
    )
    private val glucosePermissions = readPermissions(BloodGlucoseRecord::class)
    private val distancePermissions = readPermissions(DistanceRecord::class)
    /**
     * Both kinds of calories are read for each day, so both grants are needed.
     */
    private val caloriesPermissions =
        readPermissions(ActiveCaloriesBurnedRecord::class, TotalCaloriesBurnedRecord::class)
    private val breathingPermissions = readPermissions(RespiratoryRateRecord::class)
    /**
     * Part of no required set: skinTemperatureReadable tests it against the cache, and the body
     * reader leaves skin temperature out when it is absent.
     */
    private val skinTemperaturePermission = HealthPermission.getReadPermission(SkinTemperatureRecord::class)

    /** The last set read from the permission controller; null until first loaded. */
    @Volatile
    private var grantedPermissions: Set<String>? = null

    /**
     * INSTALLED only when the package check and the SDK status agree. An installed package with
     * any status other than SDK_AVAILABLE still gives NOT_INSTALLED. Both are queried again on
     * every get.
     */
    val availability: HealthConnectAvailability
        get() {
            val installed = SpikePackageChecker().isPackageInstalled(context)
            val sdkStatus = HealthConnectClient.getSdkStatus(context)
            logger?.debug("Health Connect package installed: $installed, SDK status: $sdkStatus")
            return if (installed && sdkStatus == HealthConnectClient.SDK_AVAILABLE) {
                HealthConnectAvailability.INSTALLED
            } else {
                HealthConnectAvailability.NOT_INSTALLED
            }
        }

    /**
     * Never throws: when the controller cannot be asked (no Health Connect), the granted set is
     * empty, so the readers report missing permissions.
     */
    suspend fun loadGrantedPermissions() {
        // Replaces the cache outright, so a grant revoked since the last load disappears from it.
        grantedPermissions = try {
            healthConnectClient.permissionController.getGrantedPermissions()
                .also { logger?.debug("Loaded ${it.size} granted Health Connect permission(s)") }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine stops instead of recording an
            // empty set.
            throw e
        } catch (e: Exception) {
            logger?.error("Error while loading granted permissions: ${e.message}")
            // An empty set, unlike null, counts as loaded. check still reloads on its next call,
            // because the empty set lacks the required permissions.
            emptySet()
        }
    }

    /**
     * Unlike loadGrantedPermissions, this lets controller failures propagate, and it also
     * refreshes the cache that check reads. Example: asking for 3 permissions with only 1 granted
     * returns false and logs 2 missing.
     */
    suspend fun checkPermissionsGranted(permissions: Set<String>): Boolean {
        val granted = healthConnectClient.permissionController.getGrantedPermissions()
        grantedPermissions = granted
        return granted.containsAll(permissions)
            .also { logger?.debug("Permissions granted: $it (${(permissions - granted).size} missing)") }
    }

    // ── Readers ──────────────────────────────────────────────────────────────

    suspend fun readStepsRecords(ranges: List<TimeRange>): List<StepsRawData> =
        perDay("steps", ranges, stepsPermissions) { range ->
            val records = read<StepsRecord>(range)
            // Summary example: two records of 100 and 250 steps give avg 175 and count 2. The
            // total comes from totalSteps rather than from adding the two, and it is null on a day
            // without records.
            StepsRawData(
                date = day(range),
                timeZoneOffset = offsetId(null),
                summary = StepsSummary(records.map { it.count }.roundedAvg(), records.size, totalSteps(records)),
                values = records.map {
                    // Start and end keep each record's own offsets, which may differ from the
                    // day's offsetId.
                    StepsEntry(
                        fmt(it.startTime, it.startZoneOffset), fmt(it.endTime, it.endZoneOffset),
                        it.count, it.metadata.dataOrigin.packageName
                    )
                }
            )
        }

    /**
     * Each day reads steps and exercise sessions over the same range. A session's steps are the
     * day's step records whose start falls inside the session with its end excluded, so a record
     * starting exactly at the session end is left out.
     */
    suspend fun readIntradaySteps(ranges: List<TimeRange>): List<StepsIntradayRawData> =
        perDay("intraday steps", ranges, intradayStepsPermissions) { range ->
            val steps = read<StepsRecord>(range)
            val sessions = read<ExerciseSessionRecord>(range)
            StepsIntradayRawData(
                date = day(range),
                timezoneOffset = offsetId(null),
                summary = StepsIntradaySummary(steps.map { it.count }.roundedAvg(), steps.size, totalSteps(steps)),
                values = steps.map {
                    // Unlike the plain steps entry, each value here also carries the record
                    // metadata as a JSON string built by metadataJson.
                    StepsIntradayRecord(
                        fmt(it.startTime, it.startZoneOffset), fmt(it.endTime, it.endZoneOffset),
                        it.count, it.metadata.dataOrigin.packageName, metadataJson(it.metadata)
                    )
                },
                exercises = sessions.map { s ->
                    ExerciseShortRawData(
                        timeStart = fmt(s.startTime, s.startZoneOffset),
                        timeEnd = fmt(s.endTime, s.endZoneOffset),
                        timeZoneOffset = offsetId(s.startZoneOffset),
                        activityName = activityName(s),
                        activityTypeId = s.exerciseType,
                        movingTime = movingSeconds(s),
                        steps = totalSteps(steps.filter { it.startTime.startsIn(TimeRange(s.startTime, s.endTime)) }),
                        recordingMethod = s.metadata.recordingMethod,
                        metadata = metadataJson(s.metadata)
                    )
                }
            )
        }

    /** One entry per sleep session of the range, with the heart rate and HRV measured during it. */
    suspend fun readSleepSessions(range: TimeRange): List<SleepRawData> {
        // The single range goes through the same validation and permission check as the per-day
        // readers.
        check("sleep", listOf(range), sleepPermissions)
        // Each session issues further reads over its own window, that is its own start and end,
        // not over range.
        return read<SleepSessionRecord>(range).map { session ->
            val window = TimeRange(session.startTime, session.endTime)
            // Records overlapping the window can hold samples outside it, so bpmIn keeps only
            // samples within the window, both ends included.
            val bpm = read<HeartRateRecord>(window).bpmIn(window)
            // HRV points are trimmed to the window in the same way before averaging.
            val hrv = read<HeartRateVariabilityRmssdRecord>(window).filter { it.time in window }
            SleepRawData(
                bedtimeStart = fmt(session.startTime, session.startZoneOffset),
                bedtimeEnd = fmt(session.endTime, session.endZoneOffset),
                timeZoneOffset = offsetId(session.startZoneOffset),
                summary = sleepSummary(session, bpm, hrv),
                levels = session.stages.sortedBy { it.startTime }.map {
                    // Stages carry no offsets, so their times use the session's start and end
                    // offsets. They are sorted by start, and a stage code missing from the map is
                    // written as unknown.
                    Level(
                        fmt(it.startTime, session.startZoneOffset),
                        fmt(it.endTime, session.endZoneOffset),
                        SleepSessionRecord.STAGE_TYPE_INT_TO_STRING_MAP[it.stage] ?: "unknown",
                        session.metadata.dataOrigin.packageName
                    )
                }
            )
        }.also { logger?.info("Read ${it.size} sleep session(s)") }
    }

    /**
     * Summary order is min, avg, max, count; with no records the summary is null, null, null, 0.
     */
    suspend fun readOxygenSaturationRecords(ranges: List<TimeRange>): List<OxygenSaturationRawData> =
        perDay("oxygen saturation", ranges, oxygenSaturationPermissions) { range ->
            val values = read<OxygenSaturationRecord>(range).map {
                val time = fmt(it.time, it.zoneOffset)
                OxygenSaturationEntry(time, time, it.percentage.value)
            }
            // The summary is derived from the built values, so its count always matches the list.
            val percents = values.mapNotNull { it.value }
            OxygenSaturationRawData(
                date = day(range),
                timeZoneOffset = offsetId(null),
                summary = OxygenSaturationSummary(
                    percents.minOrNull(), percents.avgOrNull(), percents.maxOrNull(), percents.size
                ),
                values = values
            )
        }

    /**
     * Heart rate, resting heart rate and HRV are read separately for each day. Only the heart rate
     * samples are trimmed to the range; resting and HRV records are kept as read.
     */
    suspend fun readHeartRates(ranges: List<TimeRange>): List<HeartRateRawData> =
        perDay("heart rate", ranges, heartRatePermissions) { range ->
            val samples = read<HeartRateRecord>(range).flatMap { record ->
                record.samples.filter { it.time in range }.map {
                    // Samples carry no offset of their own, so the record's start offset formats
                    // every sample.
                    val time = fmt(it.time, record.startZoneOffset)
                    HeartRateValue(time, time, it.beatsPerMinute)
                }
            }
            val bpm = samples.mapNotNull { it.value }
            // Resting values are averaged and rounded the same way as the samples.
            val resting = read<RestingHeartRateRecord>(range)
            val hrv = read<HeartRateVariabilityRmssdRecord>(range)
            // Worked example: samples of 60 and 61 bpm give min 60, avg 61 (60.5 rounded half up),
            // max 61 and count 2.
            HeartRateRawData(
                date = day(range),
                timeZoneOffset = offsetId(null),
                heartRate = HeartRate(
                    HeartRateSummary(bpm.minOrNull(), bpm.roundedAvg(), bpm.maxOrNull(), bpm.size),
                    samples
                ),
                restingHeartRate = RestingHeartRate(
                    RestingHeartRateSummary(resting.map { it.beatsPerMinute }.roundedAvg(), resting.size),
                    resting.map {
                        val time = fmt(it.time, it.zoneOffset)
                        RestingHeartRateValue(time, time, it.beatsPerMinute)
                    }
                ),
                heartRateVariability = HeartRateVariability(
                    HeartRateVariabilitySummary(dayAvg = HealthDataUtils.averageRmssd(hrv), count = hrv.size),
                    hrv.map {
                        val time = fmt(it.time, it.zoneOffset)
                        HeartRateVariabilityValue(time, time, it.heartRateVariabilityMillis)
                    }
                )
            )
        }

    /**
     * The summary is avg, count and sum, with avg and sum null on a day without readings.
     */
    suspend fun readGlucoseDays(ranges: List<TimeRange>): List<GlucoseRawData> =
        perDay("glucose", ranges, glucosePermissions) { range ->
            val values = read<BloodGlucoseRecord>(range).map {
                val time = fmt(it.time, it.zoneOffset)
                GlucoseRecord(time, time, it.level.inMilligramsPerDeciliter)
            }
            val levels = values.mapNotNull { it.value }
            GlucoseRawData(
                date = day(range),
                timeZoneOffset = offsetId(null),
                summary = GlucoseSummary(levels.avgOrNull(), levels.size, levels.sumOrNull()),
                values = values
            )
        }

    /**
     * Each value keeps its record's own interval. Example: records of 1200.0 m and 800.5 m give
     * sum 2000.5, avg 1000.25 and count 2.
     */
    suspend fun readDistanceRecords(ranges: List<TimeRange>): List<DistanceRawData> =
        perDay("distance", ranges, distancePermissions) { range ->
            val values = read<DistanceRecord>(range).map {
                DistanceEntry(
                    fmt(it.startTime, it.startZoneOffset), fmt(it.endTime, it.endZoneOffset), it.distance.inMeters
                )
            }
            val meters = values.mapNotNull { it.value }
            DistanceRawData(
                date = day(range),
                timeZoneOffset = offsetId(null),
                summary = DistanceSummary(meters.avgOrNull(), meters.size, meters.sumOrNull()),
                values = values
            )
        }

    /**
     * Total and active calories are read and summarized independently, so a day may have one
     * filled and the other empty.
     */
    suspend fun readCalories(ranges: List<TimeRange>): List<CaloriesRawData> =
        perDay("calories", ranges, caloriesPermissions) { range ->
            val total = read<TotalCaloriesBurnedRecord>(range).map {
                TotalCaloriesRecord(
                    fmt(it.startTime, it.startZoneOffset), fmt(it.endTime, it.endZoneOffset),
                    it.energy.inKilocalories, MetadataMapper.toRecordMetadata(it.metadata)
                )
            }
            // Both kinds of calories map their metadata through MetadataMapper; the active entry
            // passes it by name.
            val active = read<ActiveCaloriesBurnedRecord>(range).map {
                ActiveCaloriesRecord(
                    fmt(it.startTime, it.startZoneOffset), fmt(it.endTime, it.endZoneOffset), it.energy.inKilocalories,
                    metadata = MetadataMapper.toRecordMetadata(it.metadata)
                )
            }
            val totalKcal = total.mapNotNull { it.value }
            val activeKcal = active.mapNotNull { it.value }
            CaloriesRawData(
                date = day(range),
                timeZoneOffset = offsetId(null),
                totalCaloriesBurned = TotalCaloriesBurned(
                    TotalCaloriesSummary(totalKcal.avgOrNull(), totalKcal.size, totalKcal.sumOrNull()), total
                ),
                activeCaloriesBurned = ActiveCaloriesBurned(
                    ActiveCaloriesSummary(activeKcal.avgOrNull(), activeKcal.size, activeKcal.sumOrNull()), active
                )
            )
        }

    /**
     * Breathing rates are summed as well as averaged, in the same summary shape as glucose and
     * distance.
     */
    suspend fun readBreathing(ranges: List<TimeRange>): List<BreathingRawData> =
        perDay("breathing", ranges, breathingPermissions) { range ->
            val values = read<RespiratoryRateRecord>(range).map {
                val time = fmt(it.time, it.zoneOffset)
                BreathingRecord(time, time, it.rate)
            }
            val rates = values.mapNotNull { it.value }
            BreathingRawData(
                date = day(range),
                timeZoneOffset = offsetId(null),
                summary = BreathingSummary(rates.avgOrNull(), rates.size, rates.sumOrNull()),
                values = values
            )
        }

    /**
     * Weight and height are read once up to the last range's end, so that BMI and the water
     * percentage can use the weight or height measured nearest in time, even on another day.
     * Muscle mass is Health Connect's lean body mass.
     */
    suspend fun readBodyRawData(ranges: List<TimeRange>): List<BodyRawData> {
        // ranges.maxOf below needs at least one range, and check throws on an empty list, so check
        // has to run first.
        check("body", ranges, body)
        // Covers everything before the latest range end, whatever the order of ranges, including
        // days before the first range. A BMI or water value can therefore use a measurement taken
        // before the requested days.
        val history = TimeRangeFilter.before(ranges.maxOf { it.end })
        // Read once for all ranges; each day then filters these lists in memory instead of reading
        // them again.
        val weights = readAll(WeightRecord::class, history)
        val heights = readAll(HeightRecord::class, history)
        // Decided once per call, after check has loaded the cache, so every day agrees on whether
        // skin temperature appears.
        val withSkin = skinTemperatureReadable()
        return ranges.map { range ->
            val dayWeights = weights.filter { it.time in range }
            val weight = dayWeights.map { Point(fmt(it.time, it.zoneOffset), it.weight.inKilograms) }
            // Heights are stored in meters and reported in centimeters: 1.75 m becomes 175.0.
            val height = heights.filter { it.time in range }
                .map { Point(fmt(it.time, it.zoneOffset), it.height.inMeters * 100) }
            // Example: 70 kg with a nearest height of 1.75 m gives 70 / 3.0625 = 22.86. A weight
            // with no height at all, or with a nearest height of 0, yields no BMI point.
            val bmi = dayWeights.mapNotNull { w ->
                val meters = nearest(heights, w.time) { it.time }?.height?.inMeters?.takeIf { it > 0 }
                meters?.let { Point(fmt(w.time, w.zoneOffset), w.weight.inKilograms / (it * it)) }
            }
            val fat = read<BodyFatRecord>(range).map { Point(fmt(it.time, it.zoneOffset), it.percentage.value) }
            // Bone and muscle mass go out in grams: 3.2 kg becomes 3200.0.
            val bone = read<BoneMassRecord>(range).map { Point(fmt(it.time, it.zoneOffset), it.mass.inGrams) }
            val muscle = read<LeanBodyMassRecord>(range).map { Point(fmt(it.time, it.zoneOffset), it.mass.inGrams) }
            // Example: 42 kg of body water with a nearest weight of 70 kg gives 60.0 percent.
            // Without a positive weight, the reading is dropped.
            val water = read<BodyWaterMassRecord>(range).mapNotNull { r ->
                val kg = nearest(weights, r.time) { it.time }?.weight?.inKilograms?.takeIf { it > 0 }
                kg?.let { Point(fmt(r.time, r.zoneOffset), r.mass.inKilograms / it * 100) }
            }
            // When the permission or the feature is missing, the section is empty, with count 0.
            val skin = if (withSkin) read<SkinTemperatureRecord>(range).flatMap(::skinPoints) else emptyList()
            // Core temperature comes from body temperature records, one point per record.
            val core = read<BodyTemperatureRecord>(range)
                .map { Point(fmt(it.time, it.zoneOffset), it.temperature.inCelsius) }
            // The stats average systolic and diastolic separately; the values go out as built
            // here.
            val pressure = read<BloodPressureRecord>(range).map {
                BloodPressureValue(
                    fmt(it.time, it.zoneOffset),
                    it.systolic.inMillimetersOfMercury,
                    it.diastolic.inMillimetersOfMercury
                )
            }
            // Unlike the other daily entries, this one carries no timezone offset.
            BodyRawData(
                date = day(range),
                weight = Weight(WeightStats(weight.avg(), weight.size), weight.map { WeightValue(it.time, it.value) }),
                height = Height(HeightStats(height.avg(), height.size), height.map { HeightValue(it.time, it.value) }),
                bmi = BMI(BMIStats(bmi.avg(), bmi.size), bmi.map { BMIValue(it.time, it.value) }),
                bodyFatPercentage = BodyFatPercentage(
                    BodyFatPercentageStats(fat.avg(), fat.size), fat.map { BodyFatPercentageValue(it.time, it.value) }
                ),
                boneMass = BoneMass(BoneMassStats(bone.avg(), bone.size), bone.map { BoneMassValue(it.time, it.value) }),
                muscleMass = MuscleMass(
                    MuscleMassStats(muscle.avg(), muscle.size), muscle.map { MuscleMassValue(it.time, it.value) }
                ),
                waterPercentage = WaterPercentage(
                    WaterPercentageStats(water.avg(), water.size), water.map { WaterPercentageValue(it.time, it.value) }
                ),
                skinTemperature = SkinTemperature(
                    SkinTemperatureStats(skin.avg(), skin.size), skin.map { SkinTemperatureValue(it.time, it.value) }
                ),
                coreTemperature = CoreTemperature(
                    CoreTemperatureStats(core.avg(), core.size), core.map { CoreTemperatureValue(it.time, it.value) }
                ),
                bloodPressure = BloodPressure(
                    BloodPressureStats(
                        pressure.mapNotNull { it.valueSystolic }.avgOrNull(),
                        pressure.mapNotNull { it.valueDiastolic }.avgOrNull(),
                        pressure.size
                    ),
                    pressure
                )
            )
        }.also { logger?.info("Read body for ${it.size} day(s)") }
    }

    /**
     * The BMR calories are the total minus the active ones (Health Connect's total includes the
     * basal energy), when both are recorded.
     */
    suspend fun readActivitiesSummaries(ranges: List<TimeRange>): List<ActivitiesSummaryRawData> =
        perDay("activities summary", ranges, dailySummary) { range ->
            val bpm = read<HeartRateRecord>(range).bpmIn(range)
            // sumOrNull separates a day without records (null) from records that add up to zero
            // (0.0).
            val activeKcal = read<ActiveCaloriesBurnedRecord>(range).map { it.energy.inKilocalories }.sumOrNull()
            // The same null-versus-zero rule applies as for the active sum.
            val totalKcal = read<TotalCaloriesBurnedRecord>(range).map { it.energy.inKilocalories }.sumOrNull()
            // BMR example: total 2400 and active 600 give 1800. Active above total, such as 700
            // against 500, is clamped to 0, and a missing total or active sum gives null.
            // Elevation and floors are summed and then rounded to whole numbers.
            ActivitiesSummaryRawData(
                date = day(range),
                avgHr = bpm.roundedAvg(),
                caloriesActive = activeKcal,
                caloriesBmr = if (activeKcal != null && totalKcal != null) {
                    (totalKcal - activeKcal).coerceAtLeast(0.0)
                } else null,
                caloriesTotal = totalKcal,
                distance = read<DistanceRecord>(range).map { it.distance.inMeters }.sumOrNull(),
                elevation = read<ElevationGainedRecord>(range).map { it.elevation.inMeters }.sumOrNull()?.roundToInt(),
                floors = read<FloorsClimbedRecord>(range).map { it.floors }.sumOrNull()?.roundToInt(),
                maxHr = bpm.maxOrNull(),
                minHr = bpm.minOrNull(),
                restingHr = read<RestingHeartRateRecord>(range).map { it.beatsPerMinute }.roundedAvg(),
                steps = totalSteps(read<StepsRecord>(range))
            )
        }

    /**
     * One entry per exercise session of the ranges (a session seen by two ranges counts once),
     * with what was recorded during it. Laps are seconds from the session start; elevation high
     * and low come from the route when Health Connect hands it out with the session.
     */
    suspend fun readActivitiesStream(ranges: List<TimeRange>): List<ActivitiesStreamRawData> {
        check("activities stream", ranges, activityStream)
        // distinct uses the records' equals, so a session returned by two overlapping ranges
        // yields one entry; sessions keep the order in which they first appear.
        val sessions = ranges.flatMap { read<ExerciseSessionRecord>(it) }.distinct()
        return sessions.map { s ->
            val window = TimeRange(s.startTime, s.endTime)
            // Every read for a session uses the session window, not the requested ranges.
            val bpm = read<HeartRateRecord>(window).bpmIn(window)
            // Speed and power samples are trimmed to the window, like the heart rate samples.
            val speeds = read<SpeedRecord>(window).flatMap { it.samples }
                .filter { it.time in window }.map { it.speed.inMetersPerSecond }
            val watts = read<PowerRecord>(window).flatMap { it.samples }
                .filter { it.time in window }.map { it.power.inWatts }
            // Any route result other than Data gives no altitudes, so elevHigh and elevLow are
            // then null.
            val altitudes = (s.exerciseRouteResult as? ExerciseRouteResult.Data)
                ?.exerciseRoute?.route.orEmpty().mapNotNull { it.altitude?.inMeters }
            // Averages are plain means of the window's samples; avgHr is rounded, while avgSpeed
            // and avgWatts are not.
            ActivitiesStreamRawData(
                timeStart = fmt(s.startTime, s.startZoneOffset),
                timeEnd = fmt(s.endTime, s.endZoneOffset),
                timeZoneOffset = offsetId(s.startZoneOffset),
                activityName = activityName(s),
                activityTypeId = s.exerciseType,
                avgWatts = watts.avgOrNull(),
                avgHr = bpm.roundedAvg(),
                avgHrv = HealthDataUtils.averageRmssd(
                    read<HeartRateVariabilityRmssdRecord>(window).filter { it.time in window }
                ),
                avgSpeed = speeds.avgOrNull(),
                calories = sessionCalories(window),
                distance = read<DistanceRecord>(window).filter { it.startTime.startsIn(window) }
                    .map { it.distance.inMeters }.sumOrNull(),
                elevHigh = altitudes.maxOrNull(),
                elevLow = altitudes.minOrNull(),
                maxHr = bpm.maxOrNull(),
                maxSpeed = speeds.maxOrNull(),
                maxWatts = watts.maxOrNull(),
                minHr = bpm.minOrNull(),
                movingTime = movingSeconds(s),
                steps = totalSteps(read<StepsRecord>(window).filter { it.startTime.startsIn(window) }),
                totalElevationGain = read<ElevationGainedRecord>(window).filter { it.startTime.startsIn(window) }
                    .map { it.elevation.inMeters }.sumOrNull(),
                laps = s.laps.map {
                    // Example: a lap from 90.7 s to 185.2 s after the session start is written as
                    // 90 and 185, since Duration.seconds drops the fraction.
                    Lap(
                        Duration.between(s.startTime, it.startTime).seconds.toInt(),
                        Duration.between(s.startTime, it.endTime).seconds.toInt()
                    )
                },
                recordingMethod = s.metadata.recordingMethod
            )
        }.also { logger?.info("Read ${it.size} exercise session(s)") }
    }

    // ── Checks and paged reads ───────────────────────────────────────────────

    private suspend fun check(name: String, ranges: List<TimeRange>, required: Set<String>) {
        logger?.debug("Reading $name for ${ranges.size} range(s)")
        // An empty list is rejected, and so is a range whose start equals its end; nothing is read
        // in either case.
        if (ranges.isEmpty() || ranges.any { !it.start.isBefore(it.end) }) {
            logger?.warn("Invalid date range for $name: $ranges")
            throw SpikeExceptions.SpikeInvalidDateRangeException
        }
        // Reloads only when the cache is empty or incomplete. A grant revoked after caching passes
        // here, and the SecurityException handler in readAll then reports it as the same
        // exception.
        if (grantedPermissions?.containsAll(required) != true) loadGrantedPermissions()
        // After a failed load the cache is the empty set, so every required permission counts as
        // missing.
        val missing = required - (grantedPermissions ?: emptySet())
        if (missing.isNotEmpty()) {
            logger?.warn("Permissions not granted for $name: $missing")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Inline, so build can call the suspend read even though build is not marked suspend. Ranges
     * are processed one after another, and the result has one element per range, in the same
     * order.
     */
    private suspend inline fun <T> perDay(
        name: String,
        ranges: List<TimeRange>,
        required: Set<String>,
        build: (TimeRange) -> T
    ): List<T> {
        // check runs before any build call, so an invalid range or a missing grant throws before
        // the first read.
        check(name, ranges, required)
        return ranges.map { build(it) }.also { logger?.info("Read $name for ${it.size} day(s)") }
    }

    /**
     * reified lets read<StepsRecord>(range) pass StepsRecord::class; the filter spans the range's
     * start to its end.
     */
    private suspend inline fun <reified T : Record> read(range: TimeRange): List<T> =
        readAll(T::class, TimeRangeFilter.between(range.start, range.end))

    /** Every page of [type] in [filter]. */
    private suspend fun <T : Record> readAll(type: KClass<T>, filter: TimeRangeFilter): List<T> {
        val records = mutableListOf<T>()
        var pageToken: String? = null
        // Pages until Health Connect returns no token; null and empty both end the loop, and
        // records keep page order.
        do {
            // A SecurityException on any page discards the pages already read and becomes the
            // permissions exception.
            val response = try {
                healthConnectClient.readRecords(
                    ReadRecordsRequest(recordType = type, timeRangeFilter = filter, pageToken = pageToken)
                )
            } catch (e: SecurityException) {
                logger?.warn("Health Connect refused reading ${type.simpleName}: ${e.message}")
                throw SpikeExceptions.SpikePermissionsNotGrantedException
            }
            records += response.records
            pageToken = response.pageToken
        } while (!pageToken.isNullOrEmpty())
        logger?.debug("Read ${records.size} ${type.simpleName} record(s)")
        return records
    }

    /**
     * Asks the features API only when the cache holds the grant. Any exception from that query
     * just leaves skin temperature out.
     */
    private fun skinTemperatureReadable(): Boolean = try {
        grantedPermissions?.contains(skinTemperaturePermission) == true &&
            healthConnectClient.features.getFeatureStatus(HealthConnectFeatures.FEATURE_SKIN_TEMPERATURE) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    } catch (e: Exception) {
        logger?.warn("Skin temperature availability unknown, skipping it: ${e.message}")
        false
    }

    // ── Building helpers ─────────────────────────────────────────────────────

    private fun sleepSummary(
        session: SleepSessionRecord,
        bpm: List<Long>,
        hrv: List<HeartRateVariabilityRmssdRecord>
    ): SleepSummary {
        val stages = session.stages
        // seconds adds up HealthDataUtils.sumStageSeconds over each listed stage type.
        fun seconds(vararg types: Int) = types.sumOf { HealthDataUtils.sumStageSeconds(stages, it) }
        // Worked example: an 8 h session is 28800 s in bed. Stage sums of 14400, 3600 and 5400 s
        // for light, deep and REM give totalSleep 23400 and efficiency 81.25. A session without
        // stages gets efficiency 100, and a zero-length one gets null.
        val inBed = Duration.between(session.startTime, session.endTime).seconds
        // Without stages the whole session counts as sleep.
        val totalSleep = if (stages.isEmpty()) inBed else seconds(*SLEEP_STAGES)
        // Latency runs from the session start to the earliest asleep stage. It is null when no
        // stage is an asleep one, which includes a session without stages.
        val firstSleep = stages.filter { it.stage in SLEEP_STAGES }.minOfOrNull { it.startTime }
        return SleepSummary(
            awake = seconds(SleepSessionRecord.STAGE_TYPE_AWAKE, SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED),
            light = seconds(SleepSessionRecord.STAGE_TYPE_LIGHT),
            rem = seconds(SleepSessionRecord.STAGE_TYPE_REM),
            deep = seconds(SleepSessionRecord.STAGE_TYPE_DEEP),
            totalSleep = totalSleep,
            efficiency = if (inBed > 0) totalSleep * 100f / inBed else null,
            latency = firstSleep?.let { Duration.between(session.startTime, it).seconds.toInt() },
            avgHrv = HealthDataUtils.averageRmssd(hrv),
            avgHr = bpm.roundedAvg(),
            lowestHr = bpm.minOrNull(),
            count = stages.size
        )
    }

    /** Total calories burned during the window, or the active ones when no total is recorded. */
    private suspend fun sessionCalories(window: TimeRange): Double? =
        read<TotalCaloriesBurnedRecord>(window).filter { it.startTime.startsIn(window) }
            .map { it.energy.inKilocalories }.sumOrNull()
            ?: read<ActiveCaloriesBurnedRecord>(window).filter { it.startTime.startsIn(window) }
                .map { it.energy.inKilocalories }.sumOrNull()

    /** Baseline plus each delta; a record without a baseline has no absolute temperature. */
    private fun skinPoints(record: SkinTemperatureRecord): List<Point> {
        // Example: a baseline of 33.0 °C with deltas of -0.5 and +0.2 gives 32.5 and 33.2. With no
        // deltas, the baseline alone is one point at the record start.
        val baseline = record.baseline?.inCelsius ?: return emptyList()
        if (record.deltas.isEmpty()) return listOf(Point(fmt(record.startTime, record.startZoneOffset), baseline))
        return record.deltas.map { Point(fmt(it.time, record.startZoneOffset), baseline + it.delta.inCelsius) }
    }

    /**
     * Uses the title if it is not blank, then the library's name for the exercise type, then
     * other_workout for an unmapped code.
     */
    private fun activityName(session: ExerciseSessionRecord): String =
        session.title?.takeIf { it.isNotBlank() }
            ?: ExerciseSessionRecord.EXERCISE_TYPE_INT_TO_STRING_MAP[session.exerciseType]
            ?: "other_workout"

    /** The session's length less its pause segments, in seconds. */
    private fun movingSeconds(session: ExerciseSessionRecord): Long {
        // Example: a 3600 s session with one 600 s pause gives 3000. Pauses longer than the
        // session give 0 instead of a negative time.
        val paused = session.segments.filter { it.segmentType == ExerciseSegment.EXERCISE_SEGMENT_TYPE_PAUSE }
            .sumOf { Duration.between(it.startTime, it.endTime).seconds }
        return (Duration.between(session.startTime, session.endTime).seconds - paused).coerceAtLeast(0)
    }

    /** The day's steps as HealthDataUtils counts them (the best source app), null when none. */
    private fun totalSteps(records: List<StepsRecord>): Long? =
        if (records.isEmpty()) null else HealthDataUtils.maxStepsPerPackage(records)

    /**
     * Serializes the mapped metadata with the shared adapter, so intraday values carry it as text.
     */
    private fun metadataJson(metadata: Metadata): String =
        metadataAdapter.toJson(MetadataMapper.toRecordMetadata(metadata))

    /**
     * Returns the record closest to time in either direction. On a tie the first in list order
     * wins, and an empty list gives null.
     */
    private inline fun <R> nearest(records: List<R>, time: Instant, timeOf: (R) -> Instant): R? =
        records.minByOrNull { Duration.between(timeOf(it), time).abs() }

    /** A formatted time with its value, for the stats-and-values sections of the body. */
    private class Point(val time: String, val value: Double)

    private fun List<Point>.avg(): Double? = map { it.value }.avgOrNull()

    /**
     * Flattens every record's samples and keeps the bpm of those inside range, both ends included.
     */
    private fun List<HeartRateRecord>.bpmIn(range: TimeRange): List<Long> =
        flatMap { it.samples }.filter { it.time in range }.map { it.beatsPerMinute }

    /** For interval records: starting within [range], its end excluded, so none counts twice. */
    private fun Instant.startsIn(range: TimeRange): Boolean = !isBefore(range.start) && isBefore(range.end)

    /**
     * Both ends are included, unlike startsIn. A point exactly at a range's end belongs to that
     * range, and with touching ranges also to the next one.
     */
    private operator fun TimeRange.contains(time: Instant): Boolean = !time.isBefore(start) && !time.isAfter(end)

    /**
     * avgOrNull and sumOrNull return null on an empty list; roundedAvg rounds half up, so 100 and
     * 103 give 102.
     */
    private fun List<Double>.avgOrNull(): Double? = if (isEmpty()) null else average()
    private fun List<Double>.sumOrNull(): Double? = if (isEmpty()) null else sum()
    private fun List<Long>.roundedAvg(): Long? = if (isEmpty()) null else average().roundToLong()

    private fun fmt(time: Instant, offset: ZoneOffset?): String = HealthDataUtils.formatInstant(time, offset)

    /** The day of a range: its start, at the device's current offset. */
    private fun day(range: TimeRange): String = HealthDataUtils.formatInstant(range.start, null)

    /**
     * A null offset is replaced by the device's offset at the moment of the call, not at the
     * range's date.
     */
    private fun offsetId(offset: ZoneOffset?): String = (offset ?: OffsetDateTime.now().offset).id

    /**
     * The LinkedHashSet keeps the listed order and collapses duplicate types.
     */
    private fun readPermissions(vararg types: KClass<out Record>): Set<String> =
        types.mapTo(LinkedHashSet()) { HealthPermission.getReadPermission(it) }

    /**
     * SLEEP_STAGES includes the generic sleeping stage, so that stage counts toward totalSleep and
     * latency even though the summary has no field of its own for it.
     */
    private companion object {
        /** The stages that count as asleep. */
        val SLEEP_STAGES = intArrayOf(
            SleepSessionRecord.STAGE_TYPE_LIGHT,
            SleepSessionRecord.STAGE_TYPE_DEEP,
            SleepSessionRecord.STAGE_TYPE_REM,
            SleepSessionRecord.STAGE_TYPE_SLEEPING
        )

        /**
         * Built lazily from the shared Moshi on the first metadataJson call, then reused by every
         * reader instance.
         */
        val metadataAdapter: JsonAdapter<HCRecordMetadata> by lazy {
            ApiClientHolder.moshiProvider().adapter(HCRecordMetadata::class.java)
        }
    }
}
