/*
 * Maps each supported SpikeDataType to the Health Connect read permissions it needs. It also wraps
 * opening the Health Connect settings screen, revoking the app's permissions and checking which
 * permissions are granted. A lazily created HealthRecordReader supplies some permission sets, the
 * Health Connect client and the grant check, while the other sets are built here from record
 * classes. Every public method logs a failure and rethrows it as a SpikeException with a generic
 * message.
 */
package com.zenledor

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord

import com.zenledor.model.SpikeDataType
import com.zenledor.obfuscated.logger.Logger
import com.zenledor.obfuscated.health.HealthRecordReader

internal class HealthConnectHelper(
    private val context: Context,
    private val logger: Logger?
) {
    /**
     * Built only on first use, so SLEEP, STEPS and the other inline sets never create it. If
     * construction throws, the next access tries again.
     */
    private val reader by lazy {
        HealthRecordReader(context, logger)
    }

    /**
     * Returns read-permission strings in the form checkPermissions accepts, so the result can be
     * passed straight to it.
     */
    fun getRequiredPermissions(dataType: SpikeDataType<*>): Set<String> {
        return try {
            when (dataType) {
                // BODY, ACTIVITIES_STREAM and ACTIVITIES_SUMMARY take their sets from the reader;
                // the other cases list the record classes here.
                SpikeDataTypes.BODY -> reader.body
                // Sleep also asks for heart rate and HRV RMSSD reads alongside sleep sessions, so
                // granting SLEEP yields three permissions.
                SpikeDataTypes.SLEEP -> setOf(
                    HealthPermission.getReadPermission(SleepSessionRecord::class),
                    HealthPermission.getReadPermission(HeartRateRecord::class),
                    HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class)
                )
                SpikeDataTypes.ACTIVITIES_STREAM -> reader.activityStream
                SpikeDataTypes.ACTIVITIES_SUMMARY -> reader.dailySummary
                SpikeDataTypes.STEPS -> setOf(HealthPermission.getReadPermission(StepsRecord::class))
                // Intraday steps also ask for exercise sessions, while plain STEPS needs only the
                // steps read permission.
                SpikeDataTypes.STEPS_INTRADAY -> setOf(
                    HealthPermission.getReadPermission(StepsRecord::class),
                    HealthPermission.getReadPermission(ExerciseSessionRecord::class)
                )
                SpikeDataTypes.CALORIES -> setOf(
                    HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
                    HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class)
                )
                SpikeDataTypes.GLUCOSE -> setOf(HealthPermission.getReadPermission(BloodGlucoseRecord::class))
                SpikeDataTypes.OXYGEN_SATURATION -> setOf(HealthPermission.getReadPermission(OxygenSaturationRecord::class))
                SpikeDataTypes.HEART_RATE -> setOf(
                    HealthPermission.getReadPermission(HeartRateRecord::class),
                    HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
                    HealthPermission.getReadPermission(RestingHeartRateRecord::class)
                )
                SpikeDataTypes.BREATHING -> setOf(HealthPermission.getReadPermission(RespiratoryRateRecord::class))
                SpikeDataTypes.DISTANCE -> setOf(HealthPermission.getReadPermission(DistanceRecord::class))
                else -> {
                    logger?.error("Error while getting required permissions metadata: Unknown data type")
                    throw SpikeExceptions.SpikeException("Error while getting required permissions metadata")
                }
            }
        } catch (e: Exception) {
            logger?.error("Error while getting required permissions metadata: ${e.message}")
            throw SpikeExceptions.SpikeException("Error while getting required permissions metadata")
        }
    }

    fun openHealthConnectSettings() {
        try {
            logger?.info("Opening Health Connect settings")
            // On API 34 (UPSIDE_DOWN_CAKE) and later the library's settings action is used; below
            // that, the literal action string underneath is used.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent().apply {
                    action = HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS
                    // The flag is needed because the stored Context may not be an Activity, and
                    // starting an activity from such a context requires a new task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            } else {
                Intent().apply {
                    action = "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            // An empty one-slot Bundle is passed on API 34 and later, and no options on older
            // versions.
            val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Bundle(1)
            } else null
            // A failure here, such as no activity handling the intent, is reported to the caller
            // as Health Connect being unavailable.
            ContextCompat.startActivity(context, intent, options)
        } catch (e: Exception) {
            logger?.error("Error while opening Health Connect settings: ${e.message}")
            throw SpikeExceptions.SpikeException("Health Connect is not available")
        }
    }

    suspend fun revokeAllPermissions() {
        try {
            logger?.info("Revoking all permissions")
            // Logs through the reader's own logger as well as this helper's, so a message may
            // appear in both places.
            reader.logger?.debug("Revoking all permissions...")
            // Revokes every Health Connect permission granted to this app, not only the ones from
            // getRequiredPermissions.
            reader.healthConnectClient.permissionController.revokeAllPermissions()
        } catch (e: Exception) {
            logger?.error("Error while revoking permissions: ${e.message}")
            throw SpikeExceptions.SpikeException("Error while revoking permissions")
        }
    }

    suspend fun checkPermissions(permissionSet: Set<String>): Boolean {
        try {
            logger?.info("Checking permissions")
            // Delegates the grant check to the reader; any exception it raises becomes a
            // SpikeException.
            return reader.checkPermissionsGranted(permissionSet)
        } catch (e: Exception) {
            logger?.error("Error while checking permissions: ${e.message}")
            throw SpikeExceptions.SpikeException("Error while checking permissions")
        }
    }
}
