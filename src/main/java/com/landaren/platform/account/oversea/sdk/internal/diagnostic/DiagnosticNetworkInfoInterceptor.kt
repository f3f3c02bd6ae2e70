/*
 * Intercepts each HTTP exchange and copies the response body, so the body can be inspected and
 * still returned to the caller. It then queues a diagnostic entry holding the request parameters,
 * the parsed response and the trace header. Entries go through DiagnosticReporterInternal, so the
 * same enable flag and path filters apply as for other logs. Errors while building the entry are
 * printed, and a usable response is still returned.
 */
package com.landaren.platform.account.oversea.sdk.internal.diagnostic

import com.google.gson.Gson
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.name
import com.landaren.platform.utilities.LogRetentionHelper

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody

import okio.Buffer

/**
 * Diagnostic network log for LRSAG
 */

class DiagnosticNetworkInfoInterceptor : Interceptor {

    /**
     * SimpleDateFormat is not thread-safe, so the format call below synchronises on this instance.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
    private val gson by lazy {
        Gson()
    }

    private val blackList = listOf(
        "loginsdk/dataUpload"
    )

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val response = chain.proceed(request)
        var result = response

        try {
            // Matching URLs return before the body is read, so those responses pass through
            // unlogged.
            for (item in blackList) {
                if (request.url.toString().contains(item)) {
                    return response
                }
            }

            val resBody = response.body ?: return response
            // string() consumes the one-shot body, so a fresh body is built from the same text and
            // result switches to it. Returning the original response after this would hand the
            // caller an exhausted body.
            val rawResponse = resBody.string()
            val body: ResponseBody = rawResponse.toResponseBody(resBody.contentType())
            val newResponse: Response = response.newBuilder().body(body).build()
            result = newResponse

            // A non-JSON body throws here. The catch then returns result, which already holds the
            // rebuilt response.
            val responseMap = gson.fromJson(rawResponse, HashMap::class.java)

            val newRequest = request.newBuilder().build()
            val buffer = Buffer()
            newRequest.body?.writeTo(buffer)
            // A POST sends its buffered body text, while a GET sends the URL query, which falls
            // back to "-" when absent.
            val params = if (request.method == "GET") {
                request.url.query?.toString()
            } else {
                buffer.readUtf8()
            } ?: "-"

            val traceId =
                response.headers("x-trace-id")?.firstOrNull() ?: "-"
            val lrsag = LogRetentionHelper.Lrsag.fromString(response.headers("lrsag").firstOrNull())
            // Any lrsag value other than DEFAULT skips logging but still returns the rebuilt
            // response.
            if (lrsag != LogRetentionHelper.Lrsag.DEFAULT) {
                return newResponse
            }

            val date = Date()
            DiagnosticReporterInternal.enqueueLog(log = mapOf(
                "network_params" to params,
                "network_method" to request.method,
                "network_ret_code" to (responseMap["retcode"] ?: "-"),
                "network_url" to request.url.toString(),
                "network_data" to responseMap.toString(),
                "tk_request_id" to traceId,
                "tk_message" to response.message,
                "tk_code" to response.code,
                "tk_time" to synchronized(formatter) { formatter.format(date) },
                "tk_timestamp" to date.time,
                "path" to "network/request",
                "module" to Module.Common.name(),
                "level" to "i",
            )
            )

            return newResponse
        } catch (e: Exception) {
            println(e.toString())
        }
        return result
    }
}
