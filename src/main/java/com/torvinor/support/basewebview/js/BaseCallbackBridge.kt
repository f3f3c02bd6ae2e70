/*
 * Builds a JSON reply with retcode, message and data fields and passes it to a JavaScript function
 * named by the page; subclasses implement invoke from BaseBridge and answer through callback.
 */
package com.torvinor.support.basewebview.js

import android.webkit.WebView
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONObject

abstract class BaseCallbackBridge : BaseBridge {

    /**
     * The script run is the callback name applied to the JSON text, for example
     * cb({"retcode":0,"message":"","data":{"volume":5}}).
     */
    fun callback(
        webView: WebView?,
        callback: String?,
        code: Int,
        msg: String?,
        data: Map<String, Any>?,
        webviewType: WebviewType?,
        webviewName: String?
    ) {
        val jsonObject = JSONObject()
        jsonObject.put("retcode", code)
        jsonObject.put("message", if (msg.isNullOrEmpty()) "" else msg)
        jsonObject.put("data", checkData(data))
        webView?.let {
            // Nothing runs when webView is null; post queues the call on the WebView's UI thread,
            // where evaluateJavascript must run.
            it.post {
                it.evaluateJavascript("javascript:$callback($jsonObject)", null)
            }
        }
    }

    /**
     * A null map gives an empty object, and any null value becomes an empty string.
     */
    private fun checkData(data: Map<String, Any>?): JSONObject {
        val jsonObject = JSONObject()
        data?.run {
            keys.forEach { key ->
                if (this[key] == null) {
                    jsonObject.put(key, "")
                } else {
                    jsonObject.put(key, this[key])
                }
            }
        }
        return jsonObject
    }

}
