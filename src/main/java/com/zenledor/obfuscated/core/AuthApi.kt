package com.zenledor.obfuscated.core

import com.zenledor.network.request.SpikeHmacAuthRequest
import com.zenledor.network.response.AuthResponse
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The token endpoints: by an HMAC signature of the user id, or by the application's plain key.
 */
internal interface AuthApi {
    @POST("auth/hmac")
    suspend fun authenticateWithSignature(@Body request: SpikeHmacAuthRequest): AuthResponse

    @POST("auth/key")
    suspend fun authenticateWithKey(@Body request: SpikeHmacAuthRequest): AuthResponse
}
