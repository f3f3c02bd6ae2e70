/*
 * Answers a page's request for the audio-effects volume by sending
 * WebViewVolume.webViewAudioEffectsVolume with retcode 0 and an empty message to the named
 * callback, then logging the same value through WebviewH5Log.
 */
package com.torvinor.support.basewebview.js

import android.webkit.WebView
import com.torvinor.support.basewebview.WebViewVolume
import com.torvinor.support.basewebview.h5log.WebviewH5Log
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONObject

class GetAudioEffectsVolumeBridge : BaseCallbackBridge() {
    override fun invoke(
        webView: WebView?,
        data: JSONObject?,
        callback: String?,
        webviewType: WebviewType?,
        webviewName: String?
    ) {
        // Without a callback name nothing is sent or logged; the incoming data is not read.
        callback?.also {
            callback(
                webView,
                callback,
                0,
                "",
                mutableMapOf("volume" to WebViewVolume.webViewAudioEffectsVolume),
                webviewType,
                webviewName
            )
            // The report reads the volume again and stores it as a string.
            WebviewH5Log.h5Report(
                "webview_js_call_combo_get_audio_effects_volume_callback",
                webviewName,
                HashMap<String, String>().also { map ->
                    map["volume"] = WebViewVolume.webViewAudioEffectsVolume.toString()
                },
                webviewType
            )
        }
    }
}
