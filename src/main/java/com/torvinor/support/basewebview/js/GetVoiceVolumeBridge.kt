/*
 * Returns WebViewVolume.webViewVoiceVolume to the page's named callback with retcode 0, then logs
 * that volume as a string through WebviewH5Log, tagged with the WebView name and type.
 */
package com.torvinor.support.basewebview.js

import android.webkit.WebView
import com.torvinor.support.basewebview.WebViewVolume
import com.torvinor.support.basewebview.h5log.WebviewH5Log
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONObject

class GetVoiceVolumeBridge : BaseCallbackBridge() {
    override fun invoke(
        webView: WebView?,
        data: JSONObject?,
        callback: String?,
        webviewType: WebviewType?,
        webviewName: String?
    ) {
        // The reply and the log are both skipped when the page gives no callback name; the data
        // argument is unused.
        callback?.also {
            callback(
                webView,
                callback,
                0,
                "",
                mutableMapOf("volume" to WebViewVolume.webViewVoiceVolume),
                webviewType,
                webviewName
            )
            // The volume is read from WebViewVolume a second time for the report.
            WebviewH5Log.h5Report(
                "webview_js_call_combo_get_voice_volume_callback",
                webviewName,
                HashMap<String, String>().also { map ->
                    map["volume"] = WebViewVolume.webViewVoiceVolume.toString()
                },
                webviewType
            )
        }
    }
}
