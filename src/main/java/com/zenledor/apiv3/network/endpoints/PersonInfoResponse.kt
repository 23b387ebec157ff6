/*
 * Wraps the person's properties as the person query's answer.
 */
package com.zenledor.apiv3.network.endpoints

import com.zenledor.apiv3.datamodels.UserProperties

internal data class PersonInfoResponse(
    val person: UserProperties,
)
