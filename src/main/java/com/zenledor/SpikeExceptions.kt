/*
 * Defines a closed hierarchy of SDK errors, so a when over SpikeExceptions can cover every case
 * without an else branch. Errors with a fixed message are singleton objects, and errors that carry
 * data are classes. ZenleDorException pairs an HTTP status code with an optional parsed error body
 * and builds its message from both.
 */
package com.zenledor

import com.zenledor.apiv3.healthconnect.HealthConnectAvailabilityStatus

sealed class SpikeExceptions(message: String) : Exception(message) {
    class SpikeException(message: String = "Spike exception occurred") : SpikeExceptions(message)
    /**
     * The message reads title (code): detail, so title "Bad Request", code 400 and detail "x" give
     * "Bad Request (400): x"; with a null error it becomes "null (400): null".
     */
    class ZenleDorException(
        val httpCode: Int,
        val error: ApiError?
    ) : SpikeExceptions("${error?.title} ($httpCode): ${error?.detail}") {

        /**
         * Describes one field-level problem inside an error body; value is typed Any? so it can
         * hold a value of any kind.
         */
        data class ApiSubError(
            val location: String?,
            val message: String?,
            val value: Any?
        )

        data class ApiError(
            val detail: String?,
            val status: Int?,
            val title: String?,
            val errors: List<ApiSubError>?
        )

        companion object {
            private const val TAG = "ZenleDorException"
        }
    }

    class SpikeServerException(message: String = "Server exception occurred") : SpikeExceptions(message)
    /**
     * As objects these are shared instances, so their stack trace is filled once, where each
     * object is first initialised, not at each throw.
     */
    object SpikePermissionsNotGrantedException : SpikeExceptions(message = "Health permissions are not granted")
    object SpikeInvalidCredentialsException : SpikeExceptions(message = "Invalid credentials provided")
    object SpikeInvalidCallbackUrlException : SpikeExceptions(message = "Invalid postback url")
    object SpikeConnectionIsClosedException : SpikeExceptions(message = "Connection is closed. New needs to be made")
    object SpikeInvalidDateRangeException : SpikeExceptions(message = "Invalid date range provided")
    /**
     * The status reaches the message through its toString.
     */
    class SpikeHealthConnectNotAvailableException(private val status: HealthConnectAvailabilityStatus) : SpikeExceptions(message = "Health Connect not available. Status: $status")
}
