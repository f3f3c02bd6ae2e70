package com.landaren.combo.net

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import okhttp3.OkHttpClient
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Blocking one-shot HTTP for worker threads (the trace reporter):
 * `NetClient.Builder().build(false).url(u).withRequestConfig { addHeader(k, v); body(s) }.execute(String::class.java)`.
 * Transport errors do not throw: they give a result with a null body.
 */
class NetClient private constructor(private val client: OkHttpClient) {

    private var url: String = ""
    private val configs = mutableListOf<OkHttpRequestBuilder.() -> Unit>()

    class Builder {
        /** [retryOnConnectionFailure]: whether okhttp silently retries a failed connection. */
        fun build(retryOnConnectionFailure: Boolean): NetClient = NetClient(
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(retryOnConnectionFailure)
                .build()
        )
    }

    fun url(url: String): NetClient {
        this.url = url
        return this
    }

    fun withRequestConfig(config: OkHttpRequestBuilder.() -> Unit): NetClient {
        configs += config
        return this
    }

    /** The reply body as text when [clazz] is String, otherwise parsed from JSON into [clazz]. */
    fun <T> execute(clazz: Class<T>): HttpResult<T> {
        return try {
            val builder = OkHttpRequestBuilder(url)
            configs.forEach { builder.it() }
            client.newCall(builder.build()).execute().use { raw ->
                val text = raw.body?.string()
                @Suppress("UNCHECKED_CAST")
                val body = when {
                    text == null -> null
                    clazz == String::class.java -> text as T
                    else -> gson.fromJson(text, clazz)
                }
                HttpResult(raw.code, body)
            }
        } catch (e: IOException) {
            HttpResult(-1, null)
        } catch (e: IllegalArgumentException) {
            HttpResult(-1, null)
        } catch (e: JsonParseException) {
            HttpResult(-1, null)
        }
    }

    /** [code]: the HTTP status, or -1 when no reply came. */
    class HttpResult<T>(val code: Int, val body: T?)

    private companion object {
        val gson = Gson()
    }
}
