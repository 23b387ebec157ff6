/*
 * Holds one parsed body response via a Moshi-generated adapter: source, timezone offset, nested
 * body measurements, temperature data and a list of blood pressure readings, with every field
 * nullable.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Spike API body data object response
 */
@JsonClass(generateAdapter = true)
internal data class BodyResponseData(
    @Json(name = "source")
    val source : String?,

    @Json(name = "timezone_offset")
    val timezoneOffset : Int?,

    @Json(name = "body_data")
    val bodyData : BodyData?,

    @Json(name = "temperature_data")
    val temperatureData : TemperatureData?,

    @Json(name = "blood_pressure_data")
    val bloodPressureData : List<BloodPressureData>?
) : SpikeResponseData {
    /**
     * Fixed to "BODY" for every instance rather than passed to the constructor like the mapped
     * fields.
     */
    override val dataType : String = "BODY"
}
