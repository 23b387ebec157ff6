package com.zenledor.apiv3.healthconnect

enum class HealthConnectFeature {
    READ_HEALTH_DATA_IN_BACKGROUND,
    FEATURE_SKIN_TEMPERATURE,
}
