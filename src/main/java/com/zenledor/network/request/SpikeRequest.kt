/*
 * Defines the upload body as a data class that Moshi turns into JSON. The os, os_version and SDK
 * version fields fill themselves from defaults. The caller supplies the data type, the date range,
 * the collection and submission timestamps, and the entries.
 */
package com.zenledor.network.request

import android.os.Build
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.zenledor.obfuscated.model.ZenleDor

/**
 * Moshi generates this adapter at build time. Any argument left out takes its Kotlin default, and
 * osVersion is read from Build.VERSION.RELEASE each time an instance is constructed.
 */
@JsonClass(generateAdapter = true)
internal data class SpikeRequest(
    @Json(name = "os")
    val os: String = "android",
    @Json(name = "os_version")
    val osVersion: String = Build.VERSION.RELEASE,
    @Json(name = "spike_sdk_version")
    val dorsaRioVersion: String = ZenleDor.SDK_VERSION,
    @Json(name = "data_type")
    val dataType: String,
    @Json(name = "callback_url")
    val callbackUrl: String = " ", // A whitespace character rather than an empty string.
    @Json(name = "date_from")
    val dateFrom: String,
    @Json(name = "date_to")
    val dateTo: String,
    @Json(name = "collected_at")
    val collectedAt: String,
    @Json(name = "submitted_at")
    val submittedAt: String,
    @Json(name = "entries")
    val entries: List<RawHealthData>,
)
