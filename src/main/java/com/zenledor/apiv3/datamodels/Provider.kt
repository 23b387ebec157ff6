package com.zenledor.apiv3.datamodels

/**
 * A data provider; value is the name the integration URL takes.
 */
enum class Provider(val value: String) {
    HEALTH_CONNECT("health_connect"),
    GARMIN("garmin"),
    FITBIT("fitbit"),
    OURA("oura"),
    POLAR("polar"),
    WITHINGS("withings"),
}
