/*
 * Moshi decodes one day of glucose readings into a SpikeResponseData that carries a fixed type
 * tag.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Glucose data model.
 */

@JsonClass(generateAdapter = true)
data class GlucoseResponseData(
    @Json(name = "date")
    val date: String?,

    // Average value
    @Json(name = "avg_value")
    val avgValue: Double?,

    @Json(name = "unit")
    val unit: String?,

    @Json(name = "source")
    val source: String?,

    @Json(name = "intraday_data")
    val intradayData: List<IntradayGlucoseData>?,

) : SpikeResponseData {

    /**
     * This property is declared in the body, so equals, hashCode, copy and the generated toString
     * leave it out.
     */
    override val dataType: String = "GLUCOSE"
}
