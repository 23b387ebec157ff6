package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Request body for HMAC-based authentication.
 */
@JsonClass(generateAdapter = true)
data class SpikeHmacAuthRequest(
        @Json(name = "application_id") val applicationId: Int?,
        @Json(name = "application_compat_client_id") val applicationCompatClientId: String?,
        @Json(name = "application_user_id") val applicationUserId: String,
        @Json(name = "signature") val signature: String
)
