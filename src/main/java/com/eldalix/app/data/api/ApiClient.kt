package com.eldalix.app.data.api

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Tiny HTTP client: a Retrofit + OkHttp + kotlinx.serialization stack wired to the
 * EldaLix backend. No auth interceptor — endpoints that need login pass
 * the "Authorization: Bearer <token>" header explicitly.
 */
object ApiClient {
    // Single backend for all mobile traffic; there is no fallback host. The "fsz.api.base" system
    // property points it elsewhere (the stub server on this machine in runs and tests).
    private val BASE_URL = System.getProperty("fsz.api.base") ?: "https://api.service.example"

    /**
     * Shared so error bodies decode with the same rules as responses. Unknown keys are dropped, so
     * new server fields don't break older builds. Nulls or bad enum values for fields that have
     * defaults fall back to those defaults.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * BASIC logs only the request line, status and timing, never headers or bodies, so bearer
     * tokens stay out of logs.
     */
    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        .build()

    /**
     * Paths in FszApiService start with "/", so they resolve from the host root. Any path added to
     * BASE_URL would be dropped.
     */
    val service: FszApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttp)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(FszApiService::class.java)
}
