// Stand-in for the in-house native telemetry library (com.landaren.telemetry): its upload services, as plain HTTP posts.
package com.landaren.telemetry

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The telemetry library as its caller sees it: set up with [initEnv] and [setConfig] (JSON), an
 * upload service started per URL ("log upload" for tracking, "kibana" for H5 logs), then each
 * report posted as JSON to its URL, in order, on one background thread. Reports to a URL whose
 * service is not started are dropped, as the library does.
 */
object Telemetry {
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "telemetry-upload").apply { isDaemon = true } }
    private val startedServices = java.util.Collections.synchronizedSet(HashSet<String>())

    @Volatile
    var config: String = "{}"
        private set

    @JvmStatic
    fun initEnv(context: Context, env: Int, flags: Int) {
        startedServices.clear()
    }

    @JvmStatic
    fun setConfig(json: String) {
        config = json
    }

    @JvmStatic
    fun startLogUploadService(url: String) {
        startedServices.add(url)
    }

    @JvmStatic
    fun startKibanaService(url: String) {
        startedServices.add(url)
    }

    @JvmStatic
    fun reportToLogUpload(url: String, data: String, priority: Int, realtime: Boolean) = post(url, data)

    @JvmStatic
    fun reportToKibana(url: String, data: String, priority: Int, realtime: Boolean) = post(url, data)

    private fun post(url: String, data: String) {
        if (url !in startedServices) return
        val httpUrl = url.toHttpUrlOrNull() ?: return
        sender.execute {
            val request = Request.Builder()
                .url(httpUrl)
                .post(data.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            try {
                client.newCall(request).execute().close()
            } catch (e: Exception) {
                // the library keeps no failed report either
            }
        }
    }
}
