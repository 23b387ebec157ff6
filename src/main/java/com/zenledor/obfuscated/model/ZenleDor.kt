/*
 * Wraps the remote API behind suspend functions that authenticate, open and check sessions, and
 * upload raw health records. Authentication goes through ApiClientHolder.apiClient, while session
 * and upload calls go through ZenleDor2 clients built with a lambda over authToken instead of its
 * value at build time. Uploads take one of two paths: transform, through a cached client per data
 * type so the reply parses as that type's class, or notify, through the shared client with the
 * callback URL. Both paths build the same SpikeRequest, with four timestamps formatted by
 * HealthDataUtils.
 */
package com.zenledor.obfuscated.model

import com.zenledor.SpikeRawDataType
import com.zenledor.network.request.RawHealthData
import com.zenledor.network.request.SessionsRequest
import com.zenledor.network.request.SpikeRequest
import com.zenledor.network.response.ActivitiesStreamResponseData
import com.zenledor.network.response.ActivitySummaryResponseData
import com.zenledor.network.response.AuthResponse
import com.zenledor.network.response.BodyResponseData
import com.zenledor.network.response.BreathingResponseData
import com.zenledor.network.response.CaloriesResponseData
import com.zenledor.network.response.DistanceResponseData
import com.zenledor.network.response.GlucoseResponseData
import com.zenledor.network.response.HeartRateResponseData
import com.zenledor.network.response.OxygenSaturationResponseData
import com.zenledor.network.response.SessionsResponse
import com.zenledor.network.response.SleepResponseData
import com.zenledor.network.response.SpikeResponse
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeWebhookJobResponse
import com.zenledor.network.response.StepsIntradayResponseData
import com.zenledor.network.response.StepsResponseData
import com.zenledor.obfuscated.core.ApiClientHolder
import com.zenledor.obfuscated.core.apiCall
import com.zenledor.obfuscated.util.HealthDataUtils
import java.time.OffsetDateTime

/**
 * The v2 HTTP client over ZenleDor2. Every call answers Success or Failure; the token and the
 * callback URL are the connection's.
 */
internal class ZenleDor {
    /**
     * Null until assigned; every ZenleDor2 client built here reads it through a lambda.
     */
    var authToken: String? = null
    /**
     * Read only by requestWebhookJob, which sends a single space in its place while it is null.
     */
    var callbackUrl: String? = null

    /**
     * Built on first use by createSession, validateSession or requestWebhookJob; it captures the
     * token lambda, not the current token.
     */
    private val api: ZenleDor2 by lazy { ApiClientHolder.zenleDor2({ authToken }) }
    /**
     * Filled lazily by dataApi, with one client per data type; entries are never removed.
     */
    private val dataApis = HashMap<SpikeRawDataType, ZenleDor2>()

    /**
     * Both authentication calls use ApiClientHolder.apiClient rather than the lambda over
     * authToken.
     */
    suspend fun requestAuthTokenByKey(appId: String, key: String, customerEndUserId: String): Message<AuthResponse> =
        ApiClientHolder.apiClient.authenticateWithKey(appId, key, customerEndUserId)

    suspend fun requestAuthTokenWithSignature(appId: String, signature: String, customerEndUserId: String): Message<AuthResponse> =
        ApiClientHolder.apiClient.authenticateWithSignature(appId, signature, customerEndUserId)

    /**
     * The body reports platform "android", the OS release (empty if Build has none) and
     * SDK_VERSION.
     */
    suspend fun createSession(customerEndUserId: String): Message<SessionsResponse> =
        apiCall { api.createSession(SessionsRequest("android", DeviceInfo.osVersion(), SDK_VERSION), customerEndUserId) }

    /**
     * Typed Message<Unit>, so callers learn only whether the session check succeeded.
     */
    suspend fun validateSession(spikeUserId: String): Message<Unit> = apiCall { api.getSessions(spikeUserId) }

    /**
     * The end user id of a new session for the customer's user.
     */
    suspend fun getNewUserId(customerEndUserId: String): Message<String?> =
        when (val result = createSession(customerEndUserId)) {
            is Success -> Success(result.data.endUserId)
            is Failure -> result
        }

    /**
     * Sends the records to the transform endpoint; the processed entries come back as the response
     * class of [spikeRawDataType].
     */
    suspend fun requestData(
        rawData: List<RawHealthData>,
        spikeRawDataType: SpikeRawDataType,
        from: OffsetDateTime,
        to: OffsetDateTime,
        requestedTime: OffsetDateTime,
        responseTime: OffsetDateTime,
        endUserId: String,
    ): Message<SpikeResponse> = apiCall {
        // Uses the per-type client so the reply is parsed as that type's response class; the
        // callback URL sent is a single space.
        dataApi(spikeRawDataType).transformData(spikeRequest(rawData, spikeRawDataType, from, to, requestedTime, responseTime, " "), endUserId)
    }

    /**
     * Sends the records to the notify endpoint with the connection's callback URL; the API answers
     * with a webhook job and delivers the processed data to that URL.
     */
    suspend fun requestWebhookJob(
        rawData: List<RawHealthData>,
        spikeRawDataType: SpikeRawDataType,
        from: OffsetDateTime,
        to: OffsetDateTime,
        requestedTime: OffsetDateTime,
        responseTime: OffsetDateTime,
        endUserId: String,
    ): Message<SpikeWebhookJobResponse> = apiCall {
        // Goes through the shared client, not the per-type ones, because the reply is a job record
        // whatever the data type.
        api.notifyData(spikeRequest(rawData, spikeRawDataType, from, to, requestedTime, responseTime, callbackUrl ?: " "), endUserId)
    }

    /**
     * requestedTime and responseTime from the public methods arrive here as collectedAt and
     * submittedAt; entries are passed through unchanged.
     */
    private fun spikeRequest(
        rawData: List<RawHealthData>,
        spikeRawDataType: SpikeRawDataType,
        from: OffsetDateTime,
        to: OffsetDateTime,
        collectedAt: OffsetDateTime,
        submittedAt: OffsetDateTime,
        callbackUrl: String,
    ) = SpikeRequest(
        dataType = spikeRawDataType.typeName,
        callbackUrl = callbackUrl,
        dateFrom = HealthDataUtils.formatDateTime(from),
        dateTo = HealthDataUtils.formatDateTime(to),
        collectedAt = HealthDataUtils.formatDateTime(collectedAt),
        submittedAt = HealthDataUtils.formatDateTime(submittedAt),
        entries = rawData,
    )

    /**
     * getOrPut builds a client only on the first request for a type; for example, two STEPS
     * uploads share one client, and a later SLEEP upload adds a second.
     */
    private fun dataApi(type: SpikeRawDataType): ZenleDor2 = dataApis.getOrPut(type) {
        ApiClientHolder.zenleDor2({ authToken }, responseClass(type))
    }

    /**
     * A when expression over the enum with no else branch, so a new SpikeRawDataType constant will
     * not compile until it is mapped here.
     */
    private fun responseClass(type: SpikeRawDataType): Class<out SpikeResponseData> = when (type) {
        SpikeRawDataType.ACTIVITIES_STREAM -> ActivitiesStreamResponseData::class.java
        SpikeRawDataType.ACTIVITIES_SUMMARY -> ActivitySummaryResponseData::class.java
        SpikeRawDataType.BREATHING -> BreathingResponseData::class.java
        SpikeRawDataType.CALORIES -> CaloriesResponseData::class.java
        SpikeRawDataType.DISTANCE -> DistanceResponseData::class.java
        SpikeRawDataType.GLUCOSE -> GlucoseResponseData::class.java
        SpikeRawDataType.HEART -> HeartRateResponseData::class.java
        SpikeRawDataType.OXYGEN_SATURATION -> OxygenSaturationResponseData::class.java
        SpikeRawDataType.SLEEP -> SleepResponseData::class.java
        SpikeRawDataType.STEPS -> StepsResponseData::class.java
        SpikeRawDataType.BODY -> BodyResponseData::class.java
        SpikeRawDataType.STEPS_INTRADAY -> StepsIntradayResponseData::class.java
    }

    companion object {
        /**
         * Sent in every createSession request body as the SDK version.
         */
        const val SDK_VERSION = "4.2.62"
    }
}
