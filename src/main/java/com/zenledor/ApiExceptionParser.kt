/*
 * Turns an HTTP error code and response body into a ZenleDorException, attaching the decoded
 * ApiError or null.
 */
package com.zenledor

import com.zenledor.apiv3.other.LogV3
import com.zenledor.obfuscated.core.ApiClientHolder

internal object ApiExceptionParser {
    @JvmStatic
    fun parseApiException(code: Int, body: String): SpikeExceptions.ZenleDorException =
        try {
            // A body that decodes to JSON null yields a null ApiError; any parse failure goes to
            // the catch, which still keeps the code.
            ApiClientHolder.moshiProvider()
                .adapter(SpikeExceptions.ZenleDorException.ApiError::class.java)
                .fromJson(body)
                .let { SpikeExceptions.ZenleDorException(code, it) }
        } catch (e: Exception) {
            LogV3.e("ZenleDorException", "Can't parse API error response ($e)")
            SpikeExceptions.ZenleDorException(code, null)
        }
}
