/*
 * Returns WebViewVolume.webViewBgmVolume to the named JavaScript callback with retcode 0, then
 * reports that volume through WebviewH5Log under its own event name.
 */
package com.torvinor.support.basewebview.js

import android.webkit.WebView
import com.torvinor.support.basewebview.WebViewVolume
import com.torvinor.support.basewebview.h5log.WebviewH5Log
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONObject

class GetBgmVolumeBridge : BaseCallbackBridge() {
    override fun invoke(
        webView: WebView?,
        data: JSONObject?,
        callback: String?,
        webviewType: WebviewType?,
        webviewName: String?
    ) {
        // A missing callback name skips both the reply and the report; the request data is
        // ignored.
        callback?.also {
            callback(
                webView,
                callback,
                0,
                "",
                mutableMapOf("volume" to WebViewVolume.webViewBgmVolume),
                webviewType,
                webviewName
            )
            WebviewH5Log.h5Report(
                "webview_js_call_combo_get_bgm_volume_callback",
                webviewName,
                HashMap<String, String>().apply {
                    // The log map holds strings only, so the volume is converted with toString.
                    this["volume"] = WebViewVolume.webViewBgmVolume.toString()
                },
                webviewType
            )
        }
    }
}
