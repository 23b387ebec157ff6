package com.zenledor.apiv3.healthconnect

import androidx.activity.result.contract.ActivityResultContract
import com.zenledor.apiv3.datamodels.ActivityConfig
import com.zenledor.apiv3.datamodels.MetricType
import com.zenledor.apiv3.datamodels.SleepConfig
import com.zenledor.apiv3.datamodels.StatisticsType

/**
 * Permission handling is kept behind this interface. HealthConnectManagerV3 uses
 * isFeatureAvailable to skip skin temperature reads on providers that lack the feature. All
 * parameters of getPermissions default to empty or false, so calling it with no arguments yields
 * only what the implementation adds without being asked for.
 */
interface HealthConnectPermissionManager {
    /**
     * Returns the permissions that are needed for the SDK to fetch the required data from Health Connect and implement
     * its features.
     *
     * @param statisticsTypes the statistics types being requested
     * @param metricTypes the individual metric types being requested
     * @param activityConfigs configs for activity-based data requests
     * @param sleepConfigs configs for sleep-based data requests
     * @param includeEnhancedPermissions if enhanced permissions should be included
     * @param includeBackgroundDelivery if background delivery permission should be included
     * @return the required permissions
     */
    fun getPermissions(
        statisticsTypes: Set<StatisticsType> = emptySet(),
        metricTypes: Set<MetricType> = emptySet(),
        activityConfigs: Set<ActivityConfig> = emptySet(),
        sleepConfigs: Set<SleepConfig> = emptySet(),
        includeEnhancedPermissions: Boolean = false,
        includeBackgroundDelivery: Boolean = false
    ): Set<String>

    /**
     * Returns the permissions that have been granted by the user.
     */
    suspend fun getGrantedPermissions(): Set<String>

    /**
     * Gets the [ActivityResultContract] that is used for requesting permissions from Health Connect.
     */
    fun getRequestPermissionResultContract(): ActivityResultContract<Set<String>, Set<String>>

    /**
     * Checks if the enum-encapsulated [HealthConnectFeature] is available through the current used Health Connect
     * provider.
     */
    fun isFeatureAvailable(feature: HealthConnectFeature): Boolean

    /**
     * Revokes all permissions from the Health Connect client.
     */
    suspend fun revokeAllPermissions()
}
