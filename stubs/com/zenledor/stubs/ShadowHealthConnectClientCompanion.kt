// A stand-in for the Health Connect app under Robolectric, used by the tests and the example: a
// shadow of HealthConnectClient.Companion, named in src/test/resources/robolectric.properties, that
// answers the project's own HealthConnectClient.getSdkStatus(context) and getOrCreate(context) with
// FakeHealthConnect. Like the real getOrCreate, it throws UnsupportedOperationException for
// SDK_UNAVAILABLE and IllegalStateException for SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED.
package com.zenledor.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClientCompanion {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = FakeHealthConnect.sdkStatus

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
        when (getSdkStatus(context, providerPackageName)) {
            HealthConnectClient.SDK_UNAVAILABLE ->
                throw UnsupportedOperationException("SDK version too low or running in a profile")
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                throw IllegalStateException("Service not available")
        }
        FakeHealthConnect.callerPackageName = context.packageName
        return FakeHealthConnect.client
    }
}
