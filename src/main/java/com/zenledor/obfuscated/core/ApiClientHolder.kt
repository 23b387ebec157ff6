package com.zenledor.obfuscated.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.zenledor.apiv3.moshiadapters.DataOriginAdapter
import com.zenledor.apiv3.moshiadapters.HealthConnectClassAdapterFactory
import com.zenledor.apiv3.moshiadapters.InstantAdapter
import com.zenledor.apiv3.moshiadapters.KClassAdapter
import com.zenledor.apiv3.moshiadapters.TimeZoneAdapter
import com.zenledor.apiv3.moshiadapters.ZoneOffsetAdapter
import com.zenledor.apiv3.moshiadapters.records.NutritionRecordAdapter
import com.zenledor.apiv3.network.ZenleDorV3
import com.zenledor.apiv3.network.ZenleDorV3Api
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.obfuscated.model.AuthInterceptor
import com.zenledor.obfuscated.model.ZenleDor2
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the HTTP clients of both APIs: one Moshi with the project's adapters, Retrofit on OkHttp
 * with AuthInterceptor, and the API's base URL as a setting.
 */
object ApiClientHolder {
    /**
     * The API's base URL, ending in "/". Tests and the example point it at the API stand-in.
     */
    @JvmStatic
    @Volatile
    var baseUrl: String = "http://localhost:8080/"

    private var sdkType = "android"
    private var sdkWrapperVersion = ""

    private val moshi: Moshi = Moshi.Builder()
        .add(InstantAdapter())
        .add(ZoneOffsetAdapter())
        .add(DataOriginAdapter())
        .add(TimeZoneAdapter())
        .add(KClassAdapter())
        .add(NutritionRecordAdapter())
        .add(RawHealthDataAdapterFactory)
        .add(HealthConnectClassAdapterFactory)
        .add(KotlinJsonAdapterFactory())
        .build()

    internal fun moshiProvider(): Moshi = moshi

    internal fun sdkTypeProvider(): String = sdkType

    internal fun sdkWrapperVersionProvider(): String = sdkWrapperVersion

    /**
     * Set by a wrapper SDK (such as the React Native bridge): its type and version go out as headers.
     */
    internal val setWrapperFunction: (String, String) -> Unit = { type, version ->
        sdkType = type
        sdkWrapperVersion = version
    }

    internal val apiClient: ApiClient
        get() = ApiClient(retrofit({ null }, moshi).create(AuthApi::class.java))

    internal fun zenleDorV3Factory(token: String): ZenleDorV3 =
        ZenleDorV3(token, retrofit({ token }, moshi).create(ZenleDorV3Api::class.java))

    /**
     * The v2 client; a SpikeResponse's entries are read as [entryClass], the response class of the
     * requested data type.
     */
    internal fun zenleDor2(authTokenGetter: () -> String?, entryClass: Class<out SpikeResponseData>? = null): ZenleDor2 {
        @Suppress("UNCHECKED_CAST")
        val entryMoshi = entryClass?.let {
            moshi.newBuilder().add(SpikeResponseData::class.java, moshi.adapter(it) as JsonAdapter<SpikeResponseData>).build()
        } ?: moshi
        return retrofit(authTokenGetter, entryMoshi).create(ZenleDor2::class.java)
    }

    private fun retrofit(authTokenGetter: () -> String?, moshi: Moshi): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().addInterceptor(AuthInterceptor(authTokenGetter)).build())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
}
