package com.landaRen.support.http

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The shared OkHttp client of the SDK's network layers. Interceptors added here apply to every
 * request made through [client] from then on (the client is rebuilt on each addition, sharing the
 * connection pool and dispatcher).
 */
object OkhttpHelper {
    @Volatile
    private var shared: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    @JvmStatic
    val client: OkHttpClient
        get() = shared

    @JvmStatic
    @Synchronized
    fun addOkHttpClientsInterceptor(interceptor: Interceptor) {
        shared = shared.newBuilder().addInterceptor(interceptor).build()
    }
}
