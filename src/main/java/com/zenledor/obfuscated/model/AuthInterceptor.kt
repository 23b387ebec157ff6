/*
 * Adds fixed JSON, OS and SDK identification headers to every outgoing OkHttp request, plus a
 * bearer Authorization header when a token is available, then passes the rebuilt request down the
 * chain.
 */
package com.zenledor.obfuscated.model

import com.zenledor.obfuscated.core.ApiClientHolder

import okhttp3.Interceptor
import okhttp3.Response

internal class AuthInterceptor(private val authTokenGetter: () -> String?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.request()
            .newBuilder()
            .addHeader("accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .addHeader("x-spike-os", "Android")
            .addHeader(
                "x-spike-os-version",
                DeviceInfo.osVersion(),
            )
            .addHeader("x-spike-sdk-version", ZenleDor.SDK_VERSION)
            .addHeader("x-spike-sdk-type", ApiClientHolder.sdkTypeProvider())
            .addHeader("x-spike-sdk-wrapper-version", ApiClientHolder.sdkWrapperVersionProvider())
            .apply {
                // The getter runs on each request, so a token change applies to the next call;
                // null omits the header.
                authTokenGetter()?.let { addHeader("Authorization", "Bearer $it") }
            }.build()
            .let { request -> chain.proceed(request) }
}
