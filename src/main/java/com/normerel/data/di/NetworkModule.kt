/*
 * Provides the singleton HTTP stack: an OkHttp client, a Retrofit instance built on that client,
 * and the XtreamApi created from that Retrofit. Every request passes through
 * XtreamHostInterceptor, which is handed the shared XtreamHostHolder.
 */
package com.normerel.data.di

import com.normerel.data.BuildConfig
import com.normerel.data.network.XtreamApi
import com.normerel.data.network.XtreamHostHolder
import com.normerel.data.network.XtreamHostInterceptor
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun okHttpClient(hostHolder: XtreamHostHolder): OkHttpClient {
        // BASIC logs only request and response lines, and only in debug builds. Release builds log
        // nothing.
        val logging = HttpLoggingInterceptor().apply {
            level = if (BuildConfig.DEBUG) {
                HttpLoggingInterceptor.Level.BASIC
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }
        // Application interceptors run in the order they are added, so logging sees each request
        // after XtreamHostInterceptor has handled it.
        return OkHttpClient.Builder()
            .addInterceptor(XtreamHostInterceptor(hostHolder))
            .addInterceptor(logging)
            .build()
    }

    @Provides
    @Singleton
    fun retrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl("http://127.0.0.1/")
            .client(client)
            .build()

    @Provides
    @Singleton
    fun xtreamApi(retrofit: Retrofit): XtreamApi = retrofit.create(XtreamApi::class.java)
}
