/*
 * Gives the page a set of x-rpc header values drawn from TorvoVexInfo and LifecycleIdHelper, so
 * that its own requests can carry them. Each call from the bound WebView builds a new object and
 * returns it through callback with retcode 0. Calls from other WebViews are logged and get
 * nothing.
 */
package com.landaren.platform.account.oversea.sdk.webview.js.bridge

import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.webview.js.BaseCallbackBridge
import com.landaren.platform.utilities.LifecycleIdHelper
import java.net.URLEncoder
import org.json.JSONObject

class GetHTTPRequestHeadersBridge(
    private val originalWebView: WebView
) : BaseCallbackBridge() {
    override fun invoke(webView: WebView, data: JSONObject?, callback: String?) {
        if (originalWebView == webView) {
            // Every value except client type is URL-encoded as UTF-8, which turns spaces into +
            // and non-ASCII characters into %XX escapes; for example a device name of "Pixel 7" is
            // sent as "Pixel+7". All values are read anew on each call.
            val responseData = JSONObject().apply {
                put("x-rpc-language", URLEncoder.encode(TorvoVexInfo.languageCode, "utf-8"))
                put("x-rpc-app_id", URLEncoder.encode(TorvoVexInfo.appId, "utf-8"))
                put("x-rpc-app_version", URLEncoder.encode(TorvoVexInfo.appVersion, "utf-8"))
                // The SDK version is a literal here rather than a value read from TorvoVexInfo.
                put("x-rpc-sdk_version", URLEncoder.encode("2.1.0", "utf-8"))
                put("x-rpc-game_biz", URLEncoder.encode(TorvoVexInfo.gameBiz, "utf-8"))
                put("x-rpc-client_type", "2")
                put("x-rpc-device_id", URLEncoder.encode(TorvoVexInfo.deviceID, "utf-8"))
                put("x-rpc-device_fp", URLEncoder.encode(TorvoVexInfo.deviceFP, "utf-8"))
                put("x-rpc-device_name", URLEncoder.encode(TorvoVexInfo.deviceName, "utf-8"))
                put("x-rpc-device_model", URLEncoder.encode(TorvoVexInfo.deviceModel, "utf-8"))
                put("x-rpc-device_os", URLEncoder.encode(TorvoVexInfo.deviceOs, "utf-8"))
                put("x-rpc-lifecycle_id", URLEncoder.encode(LifecycleIdHelper.loginLifecycleId, "utf-8"))
                put("x-rpc-package_name", URLEncoder.encode(TorvoVexInfo.packageName, "utf-8"))
            }
            this.callback(
                webView, callback, 0, "", responseData
            )
            LogUtils.d("GetHTTPRequestHeadersBridge is invoked, request=$data, response=$responseData callback=$callback")
        } else {
            LogUtils.w(
                "GetHTTPRequestHeadersBridge is invoked from different webview, request=$data, callback=$callback",
                module = Module.UI, tag = "web/jsbridge/getHttpRequestHeaders"
            )
        }
    }
}
