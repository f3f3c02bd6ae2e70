/*
 * Replies to a page's getCustomLogInfo message with app, device, lifecycle and game identifiers
 * taken from TorvoVexInfo.
 */
package com.landaren.platform.account.oversea.sdk.webview.js.bridge

import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.webview.js.BaseCallbackBridge
import org.json.JSONObject

/** getCustomLogInfo: answers the fields a page adds to its own logs. */
class CustomLogInfoBridge : BaseCallbackBridge() {
    /**
     * data is not read. The values come from TorvoVexInfo at the time of each call, so
     * lifecycle_id follows the login that is running.
     */
    override fun invoke(webView: WebView, data: JSONObject?, callback: String?) {
        callback(
            webView, callback, 0, "",
            mapOf(
                "app_id" to TorvoVexInfo.appId,
                "app_version" to TorvoVexInfo.appVersion,
                "sdk_version" to "2.1.0",
                "device_id" to TorvoVexInfo.deviceID,
                "device_fp" to TorvoVexInfo.deviceFP,
                "lifecycle_id" to TorvoVexInfo.lifecycleId,
                "game_biz" to TorvoVexInfo.gameBiz,
            )
        )
    }
}
