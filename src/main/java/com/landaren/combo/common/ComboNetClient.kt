package com.landaren.combo.common

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParseException
import com.landaren.combo.config.ConfigCenter
import com.landaRen.support.http.APIException
import com.landaRen.support.http.OkhttpHelper
import com.landaren.combo.net.ICall
import com.landaren.combo.net.NetResponse
import com.landaren.combo.net.OkHttpCall
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import com.landaren.combo.net.rxadapter.HttpException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException

/**
 * The combo layer's HTTP client. One instance describes one request:
 * `ComboNetClient.default().requestWithUrlId(id).withRequestConfig { ... }.enqueue(callback)`,
 * or `.newCall(Foo::class.java)` for the Rx adapter. Replies are the `{retcode, message, data}`
 * envelope ([BaseResponse]); url ids are looked up in the current config.
 */
class ComboNetClient private constructor() {

    private var url: String = ""
    private var clientConfig: ((OkHttpClient.Builder) -> Any)? = null
    private val requestConfigs = mutableListOf<(OkHttpRequestBuilder) -> OkHttpRequestBuilder>()

    /** The url that the current config gives for [id] (`loadConfig`, `listGoods`, ...). */
    fun requestWithUrlId(id: String): ComboNetClient = requestUrl(ConfigCenter.currentConfig().url(id))

    fun requestUrl(url: String): ComboNetClient {
        this.url = url
        return this
    }

    /**
     * Adjusts this request's client (time-outs and such). [config] may return the client to use;
     * whatever else it returns, the adjusted builder is built.
     */
    fun withClientConfig(config: (OkHttpClient.Builder) -> Any): ComboNetClient {
        clientConfig = config
        return this
    }

    /** Adds a step that shapes the request; steps run in the order given. */
    fun withRequestConfig(config: (OkHttpRequestBuilder) -> OkHttpRequestBuilder): ComboNetClient {
        requestConfigs += config
        return this
    }

    /**
     * Sends the request. On the main thread, [callback] gets the envelope's data when the retcode
     * is 0 (null for an empty reply), otherwise a failure with the HTTP status, the retcode, or
     * one of the ERROR_ codes.
     */
    fun <T> enqueue(callback: ComboResponseCallback<T>) {
        val dataType = callback.dataType()
        val call = try {
            client().newCall(buildRequest())
        } catch (e: IllegalArgumentException) {
            fail(callback, ERROR_UNKNOWN, e)
            return
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = fail(callback, errorCodeOf(e), e)

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use { raw ->
                        if (!raw.isSuccessful) {
                            fail(callback, raw.code, HttpException(NetResponse(raw, null)))
                            return
                        }
                        val envelope = OkHttpCall.parseEnvelope<T>(raw.body?.string(), dataType)
                        if (envelope == null || envelope.isSuccess) {
                            val data = envelope?.data
                            postToMain { callback.deliverSuccess(data) }
                        } else {
                            fail(callback, envelope.retCode, APIException(envelope.retCode, envelope.message()))
                        }
                    }
                } catch (e: IOException) {
                    fail(callback, errorCodeOf(e), e)
                } catch (e: JsonParseException) {
                    fail(callback, ERROR_BAD_REPLY, e)
                }
            }
        })
    }

    /** The request prepared for `RxJavaObservableAdapter`; the reply's data is parsed into [clazz]. */
    fun <T> newCall(clazz: Class<T>): ICall<T> = OkHttpCall(client(), runCatching { buildRequest() }, clazz)

    /** The SDK's shared client (with the interceptors added to it so far), adjusted by [clientConfig]. */
    private fun client(): OkHttpClient {
        val shared = OkhttpHelper.client
        val config = clientConfig ?: return shared
        val builder = shared.newBuilder()
        return config(builder) as? OkHttpClient ?: builder.build()
    }

    private fun buildRequest() = requestConfigs
        .fold(OkHttpRequestBuilder(url)) { builder, config -> config(builder) }
        .apply { if (uiAutoTest) header(UI_AUTO_TEST_HEADER, "1") }
        .build()

    companion object {
        /** Transport failure or a url that cannot be requested. */
        const val ERROR_UNKNOWN = -1
        const val ERROR_TIMEOUT = -2

        /** The host cannot be resolved or reached (no network). */
        const val ERROR_UNKNOWN_HOST = -3

        /** A 2xx reply that is not the expected JSON. */
        const val ERROR_BAD_REPLY = -4

        private const val UI_AUTO_TEST_HEADER = "x-ui-auto-test"

        @Volatile
        private var uiAutoTest = false

        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun default(): ComboNetClient = ComboNetClient()

        /** [default] under a name that Java can call. */
        @JvmStatic
        fun default_(): ComboNetClient = default()

        /** While on, every request carries `x-ui-auto-test: 1` (UI automation runs). */
        @JvmStatic
        fun switchUiAutoTest(on: Boolean) {
            uiAutoTest = on
        }

        internal fun errorCodeOf(e: IOException): Int = when (e) {
            is UnknownHostException, is ConnectException -> ERROR_UNKNOWN_HOST
            // okhttp reports connect, read and call time-outs as InterruptedIOException subclasses
            is InterruptedIOException -> ERROR_TIMEOUT
            else -> ERROR_UNKNOWN
        }

        private fun postToMain(action: () -> Unit) {
            mainHandler.post(action)
        }

        private fun fail(callback: ComboResponseCallback<*>, errCode: Int, t: Throwable) =
            postToMain { callback.deliverFailure(errCode, t) }
    }
}
