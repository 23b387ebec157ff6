/*
 * Implements the permission interface on top of one HealthConnectClient. getPermissions turns each
 * of the four requested sets into record types, then into read-permission strings, and merges them
 * into a single set. The background-read permission is added only when both requested and
 * supported. isFeatureAvailable translates the SDK's own feature enum into a feature-status query
 * on the client. Querying granted permissions and revoking them go straight to the client's
 * permission controller.
 */
package com.zenledor.apiv3.healthconnect

import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import com.zenledor.apiv3.datamodels.ActivityConfig
import com.zenledor.apiv3.datamodels.MetricType
import com.zenledor.apiv3.datamodels.SleepConfig
import com.zenledor.apiv3.datamodels.StatisticsType
import com.zenledor.apiv3.datamodels.utils.healthConnectRecordTypes
import com.zenledor.apiv3.other.LogV3

internal class HealthConnectPermissionManagerImplementation(
    private val healthConnectClient: HealthConnectClient
) : HealthConnectPermissionManager {
    override suspend fun getGrantedPermissions(): Set<String> =
        healthConnectClient.permissionController.getGrantedPermissions()

    override fun getPermissions(
        statisticsTypes: Set<StatisticsType>,
        metricTypes: Set<MetricType>,
        activityConfigs: Set<ActivityConfig>,
        sleepConfigs: Set<SleepConfig>,
        includeEnhancedPermissions: Boolean,
        includeBackgroundDelivery: Boolean
    ): Set<String> {
        // Every group receives the same includeEnhancedPermissions flag, so enhanced record types
        // are added or left out for all groups together.
        val statisticsPermissions = statisticsTypes.healthConnectRecordTypes(includeEnhancedPermissions)
            .map { recordType -> HealthPermission.getReadPermission(recordType) }.toSet()
        val metricPermissions = metricTypes.healthConnectRecordTypes(includeEnhancedPermissions)
            .map { recordType -> HealthPermission.getReadPermission(recordType) }.toSet()
        val activityPermissions = activityConfigs.healthConnectRecordTypes(includeEnhancedPermissions)
            .map { recordType -> HealthPermission.getReadPermission(recordType) }.toSet()
        val sleepPermissions = sleepConfigs.healthConnectRecordTypes(includeEnhancedPermissions)
            .map { recordType -> HealthPermission.getReadPermission(recordType) }.toSet()
        // Both conditions must hold. If background delivery is requested but the status is
        // anything other than available, the result is an empty set and no error is raised.
        val backgroundPermissions = if (
            healthConnectClient.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE && includeBackgroundDelivery
        ) {
            setOf(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
        } else {
            emptySet()
        }
        // Set union drops duplicates across groups. For example, a record type reached through
        // both a metric and a statistic yields one permission string.
        return statisticsPermissions + metricPermissions + activityPermissions + sleepPermissions + backgroundPermissions
    }

    /**
     * The contract takes the permission strings to request and returns the set the user granted.
     */
    override fun getRequestPermissionResultContract(): ActivityResultContract<Set<String>, Set<String>> =
        PermissionController.createRequestPermissionResultContract()

    /**
     * Any feature status other than available maps to false.
     */
    override fun isFeatureAvailable(feature: HealthConnectFeature): Boolean = when (feature) {
        HealthConnectFeature.READ_HEALTH_DATA_IN_BACKGROUND -> {
            healthConnectClient.features.getFeatureStatus(
                HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND
            ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        }
        HealthConnectFeature.FEATURE_SKIN_TEMPERATURE -> {
            healthConnectClient.features.getFeatureStatus(
                HealthConnectFeatures.FEATURE_SKIN_TEMPERATURE
            ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        }
    }

    /**
     * The log line is written before the call, so it appears even if revoking fails.
     */
    override suspend fun revokeAllPermissions() {
        LogV3.d("HealthConnectPermissionManager", "Revoking all permissions")
        healthConnectClient.permissionController.revokeAllPermissions()
    }

    companion object
}
