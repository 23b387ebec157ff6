package com.zenledor.obfuscated.core

import com.zenledor.ApiExceptionParser
import com.zenledor.SpikeExceptions
import com.zenledor.network.request.SpikeHmacAuthRequest
import com.zenledor.network.response.AuthResponse
import com.zenledor.obfuscated.model.Failure
import com.zenledor.obfuscated.model.Message
import com.zenledor.obfuscated.model.Success
import java.io.IOException
import retrofit2.HttpException

/**
 * Token requests of both APIs; answers come as Success or Failure.
 */
internal class ApiClient(private val authApi: AuthApi) {
    suspend fun authenticate(applicationId: Int, signature: String, endUserId: String): Message<AuthResponse> =
        apiCall { authApi.authenticateWithSignature(SpikeHmacAuthRequest(applicationId, null, endUserId, signature)) }

    suspend fun authenticateWithSignature(appId: String, signature: String, endUserId: String): Message<AuthResponse> =
        apiCall { authApi.authenticateWithSignature(SpikeHmacAuthRequest(null, appId, endUserId, signature)) }

    suspend fun authenticateWithKey(appId: String, key: String, endUserId: String): Message<AuthResponse> =
        apiCall { authApi.authenticateWithKey(SpikeHmacAuthRequest(null, appId, endUserId, key)) }
}

/**
 * An error answer becomes a Failure with what ApiExceptionParser builds from its body; a network
 * failure becomes a Failure with SpikeServerException.
 */
internal suspend fun <T> apiCall(call: suspend () -> T): Message<T> =
    try {
        Success(call())
    } catch (e: HttpException) {
        Failure(ApiExceptionParser.parseApiException(e.code(), e.response()?.errorBody()?.string() ?: ""))
    } catch (e: IOException) {
        Failure(SpikeExceptions.SpikeServerException("Network error: ${e.message}"))
    }
