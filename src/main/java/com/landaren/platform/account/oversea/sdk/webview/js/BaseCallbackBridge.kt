/*
 * Builds the reply sent back into a web page: a JSON envelope holding retcode, message and data is
 * wrapped in a call to the callback name the page supplied, and that script is run through the
 * WebView's post queue. The map overload first converts its entries with checkData, so both
 * overloads produce the same envelope.
 */
package com.landaren.platform.account.oversea.sdk.webview.js

import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import org.json.JSONObject

abstract class BaseCallbackBridge : BaseBridge {

    fun callback(webView: WebView, callback: String?, retcode: Int, msg: String?, data: Map<String, Any?>?) {

        this.callback(webView, callback, retcode, msg, checkData(data))
    }

    fun callback(webView: WebView, callback: String?, retcode: Int, msg: String?, data: JSONObject?) {
        val json = JSONObject().apply {
            put("retcode", retcode)
            // A null or empty msg is sent as "", so the page always receives a string under
            // message.
            put("message", if (msg.isNullOrEmpty()) "" else msg)
            put("data", data)
        }
        webView.post {
            val script = "$callback($json)"
            LogUtils.i("callback script：$script", module = Module.API, tag = "web/jsbridge/invoke")
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Null values become empty strings so the page still sees every key, and a null map gives an
     * empty object; for example {token=null, uid=5} becomes {"token":"","uid":5}.
     */
    fun checkData(data: Map<String, Any?>?): JSONObject {
        val json = JSONObject()
        data?.keys?.forEach {
            if (data[it] == null) {
                json.put(it, "")
            } else {
                json.put(it, data[it])
            }
        }
        return json
    }

}
