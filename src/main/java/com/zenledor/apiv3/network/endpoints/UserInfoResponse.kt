package com.zenledor.apiv3.network.endpoints

import com.squareup.moshi.Json

/**
 * The connected user: the application and the end user id it knows the user by.
 */
data class UserInfoResponse(
    @Json(name = "application_id") val applicationId: Int?,
    @Json(name = "application_user_id") val applicationUserId: String,
    @Json(name = "providers") val providers: List<String>?,
)
