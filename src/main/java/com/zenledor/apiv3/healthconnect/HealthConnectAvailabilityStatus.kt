/*
 * Whether Health Connect is installed, needs an update or is missing.
 */
package com.zenledor.apiv3.healthconnect

enum class HealthConnectAvailabilityStatus {
    INSTALLED,
    UPDATE_REQUIRED,
    NOT_INSTALLED,
}
