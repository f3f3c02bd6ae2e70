/*
 * Replies to a page's getDeviceFp message with the fingerprint from DeviceUtils.
 */
package com.landaren.platform.account.oversea.sdk.webview.js.bridge

import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.internal.shared.utils.DeviceUtils
import com.landaren.platform.account.oversea.sdk.webview.js.BaseCallbackBridge
import org.json.JSONObject

/** getDeviceFp: answers {device_fp} with the device fingerprint. */
class DeviceFPBridge : BaseCallbackBridge() {
    /**
     * data is not read. The fingerprint is fetched through DeviceUtils on every call rather than
     * kept in the bridge.
     */
    override fun invoke(webView: WebView, data: JSONObject?, callback: String?) {
        callback(webView, callback, 0, "", mapOf("device_fp" to DeviceUtils.getDeviceFP()))
    }
}
