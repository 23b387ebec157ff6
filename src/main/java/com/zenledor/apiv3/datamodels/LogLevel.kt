package com.zenledor.apiv3.datamodels

/**
 * The level of a log line handed to the callback of setLogCallback.
 */
enum class LogLevel(val value: String) {
    DEBUG("debug"),
    WARNING("warning"),
    ERROR("error"),
}
