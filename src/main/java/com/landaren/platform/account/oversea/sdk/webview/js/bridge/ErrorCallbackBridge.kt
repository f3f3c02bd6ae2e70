/*
 * Handles an error report from the page and acts on the code nested inside it. The payload is read
 * as {retcode, data:{code}}, and a report without a nested data object is logged and dropped.
 * Otherwise the code is dispatched on the main thread: -100 calls onTokenInvalid, and every other
 * code is only logged. Nothing is sent back to the page.
 */
package com.landaren.platform.account.oversea.sdk.webview.js.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.webview.js.BaseCallbackBridge
import org.json.JSONObject

/**
 * 根据 data 中的 code 处理网页返回的错误，code 为 -100 时回调 onTokenInvalid
 */
class ErrorCallbackBridge(
    private val originalWebView: WebView,
    private val onTokenInvalid: () -> Unit
) : BaseCallbackBridge() {
    override fun invoke(webView: WebView, data: JSONObject?, callback: String?) {
        if (originalWebView == webView) {
            // optInt returns 0 for a missing or non-numeric key, so retCode is null only when data
            // is null and code only when the nested object is absent; {"data":{}} therefore
            // dispatches code 0 and is logged as unknown.
            val retCode = data?.optInt("retcode")
            val responseData = data?.optJSONObject("data")
            val code = responseData?.optInt("code")
            if (retCode == null || responseData == null || code == null) {
                LogUtils.e(
                    "ErrorCallbackBridge have null return: retcode $retCode, data $responseData, code $code",
                    module = Module.UI, tag = "web/jsbridge/ErrorCallbackBridge"
                )
            } else {
                Handler(Looper.getMainLooper()).post {
                    when (code) {
                        // 【重要！！！】token失效
                        -100 -> {
                            onTokenInvalid()
                        }

                        else -> {
                            LogUtils.e(
                                "ErrorCallbackBridge.invoke error: Unknown code $code. retCode=$retCode, data=$responseData",
                                module = Module.UI, tag = "web/jsbridge/ErrorCallbackBridge"
                            )
                        }
                    }
                }
            }
        } else {
            LogUtils.w(
                "ErrorCallbackBridge is invoked from different webview, data=$data, callback=$callback",
                module = Module.UI, tag = "web/jsbridge/ErrorCallbackBridge"
            )
        }
    }
}
