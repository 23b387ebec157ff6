/*
 * Decodes a session reply into account, application, end-user and end-user session identifiers
 * plus the end_user_created flag, each of which may be null.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SessionsResponse(
    @Json(name = "account_id") val accountId: String?,
    @Json(name = "application_id") val applicationId: String?,
    @Json(name = "end_user_id") val endUserId: String?,
    @Json(name = "end_user_session_id") val endUserSessionId: String?,
    @Json(name = "end_user_created") val endUserCreated: Boolean?,
)
