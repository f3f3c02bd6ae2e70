/*
 * Receives messages that page JavaScript posts and routes each one to a bridge. The raw string is
 * parsed three times: JsFactory.create reads its type field to pick a bridge, and the two helpers
 * here read the data object and the callback name that are passed to that bridge's invoke. Empty
 * input, unparsable JSON or an unknown type ends with no bridge invoked.
 */
package com.landaren.platform.account.oversea.sdk.webview.js

import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import org.json.JSONObject

class JsBridge(val webView: WebView) {

    /**
     * Exposed to page scripts as a JavaScript interface; a message like
     * {"type":"getDeviceFp","data":{},"callback":"cb"} reaches the bridge registered for
     * getDeviceFp with data {} and callback "cb".
     */
    @JavascriptInterface
    fun postMessage(msg: String?) {
        LogUtils.i(
            tag = "web/jsbridge/post",
            module = Module.API,
            msg = "js bridge post message : $msg"
        )
        val bridge = JsFactory.create(msg)
        bridge?.invoke(webView, getData(msg), getCallback(msg))
    }

    /**
     * Returns null when the message is empty, is not valid JSON, or has no object under data.
     */
    private fun getData(msg: String?): JSONObject? {
        if (TextUtils.isEmpty(msg)) {
            return null
        }
        return try {
            val json = JSONObject(msg)
            json.optJSONObject("data")
        } catch (e: Exception) {
            LogUtils.e(
                tag = "torvoVexNonUI/json",
                module = Module.API,
                msg = "get data error,msg : $msg , e : $e"
            )
            null
        }
    }

    /**
     * A missing callback key yields an empty string from optString, not null; null comes back only
     * for empty or unparsable input.
     */
    private fun getCallback(msg: String?): String? {
        if (TextUtils.isEmpty(msg)) {
            return null
        }
        return try {
            val json = JSONObject(msg)
            json.optString("callback")
        } catch (e: Exception) {
            LogUtils.e(
                tag = "torvoVexNonUI/json",
                module = Module.API,
                msg = "get callback error,msg : $msg , e : $e"
            )
            null
        }
    }

}
