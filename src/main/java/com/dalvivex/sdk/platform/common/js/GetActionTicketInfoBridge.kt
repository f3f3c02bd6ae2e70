/*
 * Replies to a web page's bridge call with a JSONObject fixed at construction. invoke answers only
 * when the calling WebView equals the one passed in as originalWebView, and then always with
 * retcode 0 and an empty message. Any other WebView gets no reply, only a warning log. callback
 * builds the reply envelope and runs it on the WebView as a JavaScript call.
 */
package com.dalvivex.sdk.platform.common.js

import android.webkit.WebView
import com.torvinor.framework.utils.ComboLog
import com.torvinor.support.basewebview.h5log.WebviewType
import com.torvinor.support.basewebview.js.BaseCallbackBridge
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import org.json.JSONObject

class GetActionTicketInfoBridge (private val originalWebView: WebView, private val responseData:JSONObject): BaseCallbackBridge() {


    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
    override fun invoke(
        webView: WebView,
        requestData: JSONObject?,
        callbackName: String,
        webviewType: WebviewType,
        webviewName: String
    ) {
        if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(0, this, webView, requestData, callbackName, webviewType, webviewName)
            return//if is run hot patch method,it will return
        }
        if(originalWebView == webView){
            callback(webView, callbackName, 0, "", responseData)
            ComboLog.d("GetActionTicketInfoBridge is invoked, request=$requestData, response=$responseData callback=$callbackName")
        }else{
            ComboLog.w("GetActionTicketInfoBridge is invoked from different webview, request=$requestData, response=$responseData, callback=$callbackName")
        }
    }

    private fun callback(webView: WebView, callbackName: String, code: Int, msg: String, dataJson: JSONObject) {
        // Uses redirect index 1, so a patch can replace this method separately from invoke at
        // index 0.
        if (m__m?.isRedirect(1) == true) {
            m__m?.invocationDispatch(1, this, webView, callbackName, code, msg, dataJson)
            return//if is run hot patch method,it will return
        }
        val callbackContent = JSONObject()
        callbackContent.put("retcode", code)
        callbackContent.put("message", if (msg.isNullOrEmpty()) "" else msg)
        callbackContent.put("data", dataJson)
        // post queues the script on the view's message queue, so evaluateJavascript runs on the UI
        // thread that WebView calls need.
        webView.post {
            // The envelope's JSON text becomes the argument, for example
            // cb({"retcode":0,"message":"","data":{...}}) when callbackName is cb.
            val callbackScript = "$callbackName($callbackContent)"
            ComboLog.i("callback script：$callbackScript")
            webView.evaluateJavascript(callbackScript, null)
        }
    }
}
