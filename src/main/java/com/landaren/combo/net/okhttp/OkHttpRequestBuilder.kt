package com.landaren.combo.net.okhttp

import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Collects one request's method, query, headers and body; request configs receive it and return
 * it (each call changes it in place). With no explicit method the request is a POST when it has
 * a body and a GET otherwise. Maps become JSON bodies.
 */
class OkHttpRequestBuilder(private val url: String) {

    private var method: String? = null
    private var body: RequestBody? = null
    private val queryList = mutableListOf<Pair<String, String?>>()
    private val headers = Headers.Builder()

    fun get(): OkHttpRequestBuilder {
        method = "GET"
        body = null
        return this
    }

    fun post(body: RequestBody): OkHttpRequestBuilder {
        method = "POST"
        this.body = body
        return this
    }

    fun post(body: Map<String, *>): OkHttpRequestBuilder = post(jsonBody(body))

    /** JSON body; the method stays as set (POST when none is). */
    fun body(body: Map<String, *>): OkHttpRequestBuilder {
        this.body = jsonBody(body)
        return this
    }

    /** Raw body, typed by the Content-Type header set so far (JSON when there is none). */
    fun body(content: String): OkHttpRequestBuilder {
        body = content.toRequestBody((headers[CONTENT_TYPE] ?: JSON).toMediaTypeOrNull())
        return this
    }

    /** Sets a header, replacing earlier values; a null value is left out. */
    fun header(name: String, value: String?): OkHttpRequestBuilder {
        if (value != null) headers[name] = value
        return this
    }

    /** Adds a header value next to earlier ones; a null value is left out. */
    fun addHeader(name: String, value: String?): OkHttpRequestBuilder {
        if (value != null) headers.add(name, value)
        return this
    }

    fun headers(vararg pairs: Pair<String, String?>): OkHttpRequestBuilder {
        pairs.forEach { header(it.first, it.second) }
        return this
    }

    /** Appends query parameters in the given order; a repeated name is sent repeatedly. */
    fun queries(vararg pairs: Pair<String, Any?>): OkHttpRequestBuilder {
        pairs.forEach { queryList += it.first to it.second?.toString() }
        return this
    }

    /** Appends query parameters ordered by name. */
    fun sortQueries(vararg pairs: Pair<String, Any?>): OkHttpRequestBuilder =
        queries(*pairs.sortedBy { it.first }.toTypedArray())

    /** `requestConfig { get { addParameter(name, value) } }`: a GET with these query parameters. */
    fun requestConfig(block: RequestConfig.() -> Unit): OkHttpRequestBuilder {
        RequestConfig().block()
        return this
    }

    inner class RequestConfig {
        fun get(block: Parameters.() -> Unit) {
            this@OkHttpRequestBuilder.get()
            Parameters().block()
        }
    }

    inner class Parameters {
        fun addParameter(name: String, value: Any?) {
            queries(name to value)
        }
    }

    /** Throws IllegalArgumentException when the url is not an http(s) url. */
    fun build(): Request {
        val base = url.toHttpUrl()
        val httpUrl = base.newBuilder().apply {
            // config urls may end in a bare "?"; drop that empty query before adding ours
            if (base.encodedQuery.isNullOrEmpty()) query(null)
            queryList.forEach { addQueryParameter(it.first, it.second) }
        }.build()
        val realMethod = method ?: if (body != null) "POST" else "GET"
        val realBody = if (realMethod == "GET") null else body ?: ByteArray(0).toRequestBody()
        return Request.Builder()
            .url(httpUrl)
            .headers(headers.build())
            .method(realMethod, realBody)
            .build()
    }

    private fun jsonBody(map: Map<String, *>): RequestBody =
        gson.toJson(map).toRequestBody(JSON.toMediaTypeOrNull())

    private companion object {
        const val CONTENT_TYPE = "Content-Type"
        const val JSON = "application/json; charset=utf-8"
        val gson = Gson()
    }
}
