package com.zenledor.model

import com.squareup.moshi.JsonClass
import java.time.OffsetDateTime

/**
 * Webhook Job Modeli
 *
 * @property notificationId Bildirim ID'si
 * @property dataType Veri tipi (SpikeDataType)
 * @property payloadSize Payload boyutu
 * @property callbackUrl Webhook callback URL'i
 * @property dateFrom Veri başlangıç tarihi
 * @property dateTo Veri bitiş tarihi
 * @property collectedAt Toplandığı an
 * @property submittedAt Gönderildiği an
 */
@JsonClass(generateAdapter = true)
data class SpikeWebhookJob(
    val notificationId: String,
    val dataType: SpikeDataType<SpikeData>,
    val payloadSize: Long,
    val callbackUrl: String,
    val dateFrom: OffsetDateTime,
    val dateTo: OffsetDateTime,
    val collectedAt: OffsetDateTime,
    val submittedAt: OffsetDateTime
)
