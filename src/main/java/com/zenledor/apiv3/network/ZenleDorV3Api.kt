/*
 * Declares the v3 HTTP endpoints for Retrofit: queries and person or user lookups that return
 * parsed answers, and two Health Connect pushes that return nothing.
 */
package com.zenledor.apiv3.network

import com.zenledor.apiv3.network.endpoints.HealthConnectAggregationsPush
import com.zenledor.apiv3.network.endpoints.HealthConnectRecordsPush
import com.zenledor.apiv3.network.endpoints.IntegrationUrlResponse
import com.zenledor.apiv3.network.endpoints.PersonInfoResponse
import com.zenledor.apiv3.network.endpoints.ProviderRecordsRequest
import com.zenledor.apiv3.network.endpoints.ProviderRecordsResponse
import com.zenledor.apiv3.network.endpoints.UserInfoResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

internal interface ZenleDorV3Api {
    /**
     * No path begins with a slash, so Retrofit resolves each one under the base URL's path and not
     * at the host root.
     */
    @POST("v3/queries/provider_records")
    suspend fun providerRecords(@Body request: ProviderRecordsRequest): ProviderRecordsResponse

    @GET("v3/queries/person")
    suspend fun personInfo(): PersonInfoResponse

    @GET("v3/userinfo")
    suspend fun userInfo(): UserInfoResponse

    /**
     * Retrofit URL-encodes the provider string and puts it in place of the path segment.
     */
    @GET("v3/providers/{provider}/integration/init_url")
    suspend fun getProviderIntegrationUrl(@Path("provider") provider: String): IntegrationUrlResponse

    /**
     * The push methods return Unit, so the answer body is not read; only a failed status raises an
     * error.
     */
    @POST("v3/healthconnect/records")
    suspend fun pushRecords(@Body push: HealthConnectRecordsPush)

    @POST("v3/healthconnect/aggregations")
    suspend fun pushAggregations(@Body push: HealthConnectAggregationsPush)
}
