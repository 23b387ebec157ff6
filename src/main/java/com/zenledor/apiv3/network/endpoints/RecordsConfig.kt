/*
 * Holds the optional settings of a records request, each written to JSON under its snake_case
 * name: whether to include samples, laps and routes, and which metric types.
 */
package com.zenledor.apiv3.network.endpoints

import com.squareup.moshi.Json
import com.zenledor.apiv3.datamodels.MetricType

internal data class RecordsConfig(
    @Json(name = "include_samples") val includeSamples: Boolean? = null,
    @Json(name = "include_laps") val includeLaps: Boolean? = null,
    @Json(name = "include_routes") val includeRoutes: Boolean? = null,
    @Json(name = "include_metric_types") val includeMetricTypes: Set<MetricType>? = null,
)
