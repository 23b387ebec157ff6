/*
 * Retrofit interface of suspending calls to the v2 end-user endpoints: two POSTs send a
 * SpikeRequest for a user id to transform or notify, one creates a session, and one fetches a
 * user's sessions.
 */
package com.zenledor.obfuscated.model

import com.zenledor.network.request.SessionsRequest
import com.zenledor.network.request.SpikeRequest
import com.zenledor.network.response.SessionsResponse
import com.zenledor.network.response.SpikeResponse
import com.zenledor.network.response.SpikeWebhookJobResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

internal interface ZenleDor2 {
    @POST("v2/end-users/{id}/data/transform")
    suspend fun transformData(
        @Body spikeRequest: SpikeRequest,
        @Path("id") endUserId: String,
    ): SpikeResponse

    @POST("v2/end-users/{id}/data/notify")
    suspend fun notifyData(
        @Body spikeRequest: SpikeRequest,
        @Path("id") endUserId: String,
    ): SpikeWebhookJobResponse

    /**
     * The customer id is substituted inside the literal customer_user_id= path segment, not sent
     * as a query parameter.
     */
    @POST("v2/end-users/customer_user_id={end_user_id}/sessions")
    suspend fun createSession(
        @Body sessionsRequest: SessionsRequest,
        @Path("end_user_id") customerEndUserId: String,
    ): SessionsResponse

    /**
     * Declares no return type, so the response body never reaches callers.
     */
    @GET("v2/end-users/{spike_user_id}/sessions")
    suspend fun getSessions(@Path("spike_user_id") spikeUserId: String)
}
