package com.zenledor.apiv3.datamodels

/**
 * Additional data that an activities request may include.
 */
enum class ActivityAdditionalData(val value: String) {
    SESSIONS("sessions"),
    SAMPLES("samples"),
    LAPS("laps"),
    SEGMENTS("segments"),
    SPLITS("splits"),
    ROUTE_POINTS("route_points"),
}
