package com.zenledor.apiv3.healthconnect

import android.content.Context
import com.zenledor.apiv3.datamodels.BackgroundDeliveryConfig

/**
 * Background delivery of Health Connect data to the API.
 */
internal class BackgroundDataPusher(private val context: Context) {
    fun enableBackgroundUpdatesFor(authToken: String, config: BackgroundDeliveryConfig): Unit = TODO()

    fun disableBackgroundDelivery(): Unit = TODO()

    fun getBackgroundDeliveryConfig(): BackgroundDeliveryConfig? = TODO()
}
