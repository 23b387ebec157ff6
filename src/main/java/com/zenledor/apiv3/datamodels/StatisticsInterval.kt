package com.zenledor.apiv3.datamodels

/**
 * The bucket length of statistics.
 */
enum class StatisticsInterval(val value: String) {
    DAY("day"),
}
