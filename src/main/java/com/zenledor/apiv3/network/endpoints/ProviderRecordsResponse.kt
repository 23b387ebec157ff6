/*
 * The provider-records answer; any of its three lists may be absent, so each is nullable.
 */
package com.zenledor.apiv3.network.endpoints

import com.zenledor.apiv3.datamodels.Record
import com.zenledor.apiv3.datamodels.Statistic

internal data class ProviderRecordsResponse(
    val statistics: List<Statistic>?,
    val records: List<Record>?,
    val activities: List<Record>?,
)
