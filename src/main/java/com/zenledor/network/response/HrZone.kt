/*
 * Decodes a JSON object with nullable max, min, minutes and name, using the property names as
 * keys.
 */
package com.zenledor.network.response

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class HrZone(
    /* 最大值 */
    val max: Double?,
    /* 最小的 */
    val min: Double?,
    /* 分钟 */
    val minutes: Double?,
    val name: String?,

)
