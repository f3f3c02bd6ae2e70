/*
 * Answers the page with a JSON object fixed at construction. A call from the bound WebView gets
 * retcode 0, an empty message and responseData as its data, and the request's own data is used
 * only in the log. Calls from another WebView are logged and get no reply.
 */
package com.landaren.platform.account.oversea.sdk.webview.js.bridge

import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.webview.js.BaseCallbackBridge
import org.json.JSONObject

class GetActionTicketInfoBridge(
    private val originalWebView: WebView,
    private val responseData: JSONObject
) : BaseCallbackBridge() {
    override fun invoke(webView: WebView, data: JSONObject?, callback: String?) {
        if (originalWebView == webView) {
            // The same responseData instance is sent on every call.
            this.callback(
                webView, callback, 0, "", responseData
            )
            LogUtils.d("GetActionTicketInfoBridge is invoked, request=$data, response=$responseData callback=$callback")
        } else {
            LogUtils.w(
                "GetActionTicketInfoBridge is invoked from different webview, request=$data, response=$responseData, callback=$callback",
                module = Module.UI, tag = "web/jsbridge/getActionTicketInfo"
            )
        }
    }
}
