package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * This class represents the webhook job response.
 */

@JsonClass(generateAdapter = true)
data class SpikeWebhookJobResponse(
    @Json(name = "accountId") val accountId: String = "",
    @Json(name = "applicationId") val applicationId: String = "",
    @Json(name = "endUserId") val endUserId: String = "",
    @Json(name = "notificationId") val notificationId: String = "",
    @Json(name = "dataType") val dataType: String = "",
    @Json(name = "payloadSize") val payloadSize: Long = 0,
    @Json(name = "callbackUrl") val callbackUrl: String = "",
    @Json(name = "dateFrom") val dateFrom: String = "",
    @Json(name = "dateTo") val dateTo: String = "",
    @Json(name = "sources") val sources: List<SpikeSourceWebhook>,
    @Json(name = "collectedAt") val collectedAt: String = "",
    @Json(name = "submittedAt") val submittedAt: String = "",
)
