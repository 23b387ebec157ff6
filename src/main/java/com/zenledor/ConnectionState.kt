/*
 * Holds one connection's saved state; Moshi generates its JSON adapter at build time, and only
 * callbackUrl must be non-null.
 */
package com.zenledor

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConnectionState(
    val authToken: String?,
    val accountId: String?,
    val applicationId: String?,
    val endUserId: String?,
    val endUserSessionId: String?,
    val endUserCreated: Boolean?,
    val callbackUrl: String
)
