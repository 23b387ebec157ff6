/*
 * Carries one step-count interval of the intraday list; an unset value stays null, not zero.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Unlike the snake_case keys elsewhere, these JSON keys are camelCase.
 */
@JsonClass(generateAdapter = true)
internal data class StepsIntradayRecord(
    @Json(name = "startTime")
    val startTime: String = "",
    @Json(name = "endTime")
    val endTime: String = "",
    @Json(name = "value")
    val value: Long? = null,
    @Json(name = "source")
    val source: String = "",
    @Json(name = "metadata")
    val metadata: String = "",
)
