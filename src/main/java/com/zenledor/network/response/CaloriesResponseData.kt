/*
 * Holds one parsed calories response: date, source, a total value and a list of intraday calorie
 * entries, every field nullable.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Spike API calories data object response
 */
@JsonClass(generateAdapter = true)
internal data class CaloriesResponseData(
    @Json(name = "date")
    val date : String?,

    @Json(name = "intraday_data")
    val intradayData : List<IntradayCaloriesData>?,

    @Json(name = "source")
    val source : String?,

    @Json(name = "value")
    val value : Int?
) : SpikeResponseData {
    /**
     * Constant tag "CALORIES", set on every instance rather than taken from a constructor
     * argument.
     */
    override val dataType : String = "CALORIES"
}
