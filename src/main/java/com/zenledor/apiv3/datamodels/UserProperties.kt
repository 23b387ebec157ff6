package com.zenledor.apiv3.datamodels

import java.time.Instant

/**
 * The person's properties, each with the time it was measured where that applies.
 */
data class UserProperties(
    val height: Double?,
    val heightAt: Instant?,
    val weight: Double?,
    val weightAt: Instant?,
    val gender: String?,
    val birthDate: String?,
    val birthYear: Int?,
    val timezone: String?,
)
