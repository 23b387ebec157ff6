/*
 * Pairs a statistics interval with a statistics type as one value.
 */
package com.zenledor.apiv3.network.endpoints

import com.zenledor.apiv3.datamodels.StatisticsInterval
import com.zenledor.apiv3.datamodels.StatisticsType

internal data class StatisticWithInterval(
    val interval: StatisticsInterval,
    val type: StatisticsType,
)
