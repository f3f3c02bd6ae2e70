/*
 * Starts a third-party token request for the page and later returns the token to it. The page
 * names a provider under data.thirdparty, which is mapped to a TorvoVexWebviewThirdPartyType and
 * passed on the main thread to onNeedThirdToken inside a NeedGetThirdToken action. Whichever
 * completion lambda the host calls sends {token} back through the page's callback with retcode 0.
 */
package com.landaren.platform.account.oversea.sdk.webview.js.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.manager.callback.UserCenterWebViewAction
import com.landaren.platform.account.oversea.sdk.webview.js.BaseCallbackBridge
import org.json.JSONObject

/**
 * 触发获取第三方token流程
 */
class GetThirdTokenBridge(
    private val originalWebView: WebView,
    private val onNeedThirdToken: (UserCenterWebViewAction.NeedGetThirdToken) -> Unit
) : BaseCallbackBridge() {
    override fun invoke(webView: WebView, data: JSONObject?, callback: String?) {
        if (originalWebView == webView) {
            val retCode = data?.optInt("retcode")
            val responseData = data?.optJSONObject("data")
            val thirdParty = responseData?.optString("thirdparty")
            // optString gives "" for a missing key, so thirdParty is null only when the nested
            // data object is absent; an unrecognised name is stopped here only if fromTypeStr
            // returns null for it.
            val thirdPartyType = thirdParty?.let { TorvoVexWebviewThirdPartyType.fromTypeStr(thirdParty) }
            if (retCode == null || thirdParty == null || thirdPartyType == null) {
                LogUtils.e(
                    "GetThirdTokenBridge have null return: retcode $retCode, thirdParty $thirdParty, type $thirdPartyType",
                    module = Module.UI, tag = "web/jsbridge/resultCallback"
                )
            } else {
                Handler(Looper.getMainLooper()).post {
                    // Both lambdas capture this call's webView and callback name and send the same
                    // reply; a null token reaches the page as {"token":""} because the map
                    // overload passes it through checkData.
                    onNeedThirdToken.invoke(
                        UserCenterWebViewAction.NeedGetThirdToken(
                            thirdParty = thirdPartyType,
                            getTokenWhenNoCreateToken = { token ->
                                this.callback(webView, callback, 0, "", mapOf("token" to token))
                            },
                            getTokenWhenCreateToken = { token ->
                                this.callback(webView, callback, 0, "", mapOf("token" to token))
                            },
                        )
                    )
                }
            }
        } else {
            LogUtils.e(
                "GetThirdTokenBridge is invoked from different webview, data=$data, callback=$callback",
                module = Module.UI, tag = "web/jsbridge/resultCallback"
            )
        }
    }

}
