/*
 * Lets the page ask the host to close it. A call from the WebView this bridge was built for posts
 * the listener's onWebClose to the main thread, and a call from any other WebView is only logged.
 * The data and callback arguments appear only in log lines, and no reply is sent to the page.
 */
package com.landaren.platform.account.oversea.sdk.webview.js.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.webview.js.BaseBridge
import org.json.JSONObject

class CloseWebBridge(
    private val originalWebView: WebView,
    private val listener: OnCloseWebListener
) : BaseBridge {

    override fun invoke(webView: WebView, data: JSONObject?, callback: String?) {
        // WebView does not override equals, so this comparison checks identity against the WebView
        // given at construction.
        if (originalWebView == webView) {
            // The listener is posted to the main looper, so it runs on the UI thread even when
            // invoke is reached from a JavaScript interface call.
            Handler(Looper.getMainLooper()).post {
                listener.onWebClose()
            }
            LogUtils.d("CloseWebBridge is invoked, data=$data, callback=$callback")
        } else {
            LogUtils.w(
                "CloseWebBridge is invoked from different webview, data=$data, callback=$callback",
                module = Module.UI, tag = "web/jsbridge/closeWeb"
            )
        }
    }

    fun interface OnCloseWebListener {
        fun onWebClose()
    }
}
