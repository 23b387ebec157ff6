package com.zenledor

/**
 * The API environment of a connection; the API's base URL is the setting ApiClientHolder.baseUrl.
 */
enum class SpikeEnvironment {
    PROD,
}
