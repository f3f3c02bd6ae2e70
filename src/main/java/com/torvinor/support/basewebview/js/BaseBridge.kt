package com.torvinor.support.basewebview.js

import android.webkit.WebView
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONObject

/** A handler for one message type that a page posts to the native side. */
interface BaseBridge {
    /** [callback] names the page's JS function that takes the answer, when one is expected. */
    fun invoke(
        webView: WebView?,
        data: JSONObject?,
        callback: String?,
        webviewType: WebviewType?,
        webviewName: String?
    )
}
