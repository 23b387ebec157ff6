/*
 * Wraps every v3 endpoint of one token in call. That turns Retrofit's HTTP errors into API
 * exceptions and I/O failures into SpikeServerException, so callers deal only with
 * SpikeExceptions-style errors for these two cases.
 */
package com.zenledor.apiv3.network

import com.zenledor.ApiExceptionParser
import com.zenledor.SpikeExceptions
import com.zenledor.apiv3.network.endpoints.HealthConnectAggregationsPush
import com.zenledor.apiv3.network.endpoints.HealthConnectRecordsPush
import com.zenledor.apiv3.network.endpoints.IntegrationUrlResponse
import com.zenledor.apiv3.network.endpoints.PersonInfoResponse
import com.zenledor.apiv3.network.endpoints.ProviderRecordsRequest
import com.zenledor.apiv3.network.endpoints.ProviderRecordsResponse
import com.zenledor.apiv3.network.endpoints.UserInfoResponse
import java.io.IOException
import retrofit2.HttpException

/**
 * The v3 HTTP client of one connection's token. An error answer throws what ApiExceptionParser
 * builds from it; a network failure throws SpikeServerException.
 */
internal class ZenleDorV3(val authToken: String, private val api: ZenleDorV3Api) {
    suspend fun providerRecords(request: ProviderRecordsRequest): ProviderRecordsResponse = call { api.providerRecords(request) }

    suspend fun personInfo(): PersonInfoResponse = call { api.personInfo() }

    suspend fun userInfo(): UserInfoResponse = call { api.userInfo() }

    suspend fun getProviderIntegrationUrl(provider: String): IntegrationUrlResponse = call { api.getProviderIntegrationUrl(provider) }

    suspend fun pushRecords(push: HealthConnectRecordsPush) = call { api.pushRecords(push) }

    suspend fun pushAggregations(push: HealthConnectAggregationsPush) = call { api.pushAggregations(push) }

    /**
     * Only HttpException and IOException are translated; any other exception, such as a
     * cancellation, passes through unchanged.
     */
    private suspend fun <T> call(request: suspend () -> T): T =
        try {
            request()
        } catch (e: HttpException) {
            // A missing error body becomes an empty string, so the parser always gets the status
            // code and a non-null text.
            throw ApiExceptionParser.parseApiException(e.code(), e.response()?.errorBody()?.string() ?: "")
        } catch (e: IOException) {
            // IOException covers failures to reach the server or read from it, such as timeouts;
            // its message is kept in the thrown text.
            throw SpikeExceptions.SpikeServerException("Network error: ${e.message}")
        }
}
