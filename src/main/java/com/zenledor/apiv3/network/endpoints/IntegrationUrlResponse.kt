/*
 * Holds the path answered by the integration-URL request.
 */
package com.zenledor.apiv3.network.endpoints

internal data class IntegrationUrlResponse(
    val path: String,
)
