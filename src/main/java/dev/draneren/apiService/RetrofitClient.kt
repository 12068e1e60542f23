/*
 * Builds two OkHttp clients and two lazily created ApiService instances on the same base URL: api
 * for ordinary calls and attachmentApi for transfers with long timeouts. Each client gets its own
 * AuthInterceptor ahead of its logging.
 */
package dev.draneren.apiService

import dev.draneren.utils.Constants
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** Provides ApiService with authentication and optional network logging. */
object RetrofitClient {
    /**
     * The level is read from Constants.debugBody only when this object is first initialized, so
     * later changes to the flag are ignored.
     */
    val logging = HttpLoggingInterceptor().apply {
        level = if (Constants.debugBody) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }

    fun provideAuthInterceptor(): AuthInterceptor {
        return AuthInterceptor()
    }

    /**
     * Interceptors run in the order added, so logging sees the request as the auth interceptor
     * passes it on.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(provideAuthInterceptor())
        .addInterceptor(logging)
        .build()

    /**
     * Logs headers only, so file bodies are never logged, and the ten-minute read and write
     * timeouts allow long transfers.
     */
    val attachmentClient = OkHttpClient.Builder()
        .addInterceptor(provideAuthInterceptor())
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                level = if (Constants.debugBody) HttpLoggingInterceptor.Level.HEADERS else HttpLoggingInterceptor.Level.NONE
            }
        )
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.MINUTES)
        .readTimeout(10, TimeUnit.MINUTES)
        .build()

    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(Constants.API_BASE)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    // Separate client for attachment upload with longer timeouts
    val attachmentApi: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(Constants.API_BASE)
            .client(attachmentClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
