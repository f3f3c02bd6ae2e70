package com.landaren.platform.account.oversea.sdk.webview.js

import android.webkit.WebView
import org.json.JSONObject

/**
 * Handles one message type that a page posts through JsBridge; callback names the page function
 * that takes the answer.
 */
interface BaseBridge {
    fun invoke(webView: WebView, data: JSONObject?, callback: String?)

    /** The instance that serves one message; bridges without per-message state serve themselves. */
    fun clone(): BaseBridge = this
}
