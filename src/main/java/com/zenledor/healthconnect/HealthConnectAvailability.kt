/*
 * The two outcomes of the Health Connect availability check.
 */
package com.zenledor.healthconnect

enum class HealthConnectAvailability {
    INSTALLED,
    NOT_INSTALLED,
}
