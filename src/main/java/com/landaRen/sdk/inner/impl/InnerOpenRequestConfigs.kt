package com.landaRen.sdk.inner.impl

import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/*
 * Client and request set-ups of the in-app link config requests. The configs only decide how an
 * activity page opens, so their requests give up quickly rather than hold the page back.
 */

private const val CONFIG_TIMEOUT_MS = 5000L

private val shortTimeouts: (OkHttpClient.Builder) -> OkHttpClient = { builder ->
    builder.connectTimeout(CONFIG_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(CONFIG_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(CONFIG_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()
}

/** The client of the device block list request. */
internal fun doRequestClientConfig(): (OkHttpClient.Builder) -> OkHttpClient = shortTimeouts

/** The block list request: a GET with the client type as query. */
internal fun doRequestRequestConfig(clientType: Int): (OkHttpRequestBuilder) -> OkHttpRequestBuilder = { builder ->
    builder.queries("client_type" to clientType.toString()).get()
}

/** The client of the A/B experiment request. */
internal fun startABTestRequestClientConfig(): (OkHttpClient.Builder) -> OkHttpClient = shortTimeouts
