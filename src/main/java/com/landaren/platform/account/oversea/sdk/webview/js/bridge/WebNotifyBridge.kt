/*
 * Receives result notifications that web pages send through the JavaScript bridge and forwards
 * them to a native callback. invoke first drops calls from any WebView other than the one given at
 * construction. It then reads "type", "retcode" and "data" from the request and posts work to the
 * main looper. That work maps the type string to a ResultCallbackType and calls
 * IWebNotifyBridgeCallback.onResultCallbackResult, so the callback runs later on the main thread,
 * never inside invoke. Unknown or missing types are only logged.
 */
package com.landaren.platform.account.oversea.sdk.webview.js.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.webview.js.BaseCallbackBridge
import org.json.JSONObject

internal class WebNotifyBridge(
    private val originalWebView: WebView,
    private val callback: IWebNotifyBridgeCallback
) : BaseCallbackBridge() {

    override fun invoke(
        webView: WebView,
        requestData: JSONObject?,
        callbackName: String?
    ) {
        // Only the WebView this bridge was created for may report results; a call from another
        // WebView is logged and returned from without reaching the callback.
        if (originalWebView != webView) {
            LogUtils.w(
                "WebNotifyBridge is invoked from different webview, data=$requestData, callback=$callbackName",
                path = "web/jsbridge/resultCallback",
                module = Module.UI
            )
            return
        }
        LogUtils.i(
            "WebNotifyBridge.invoke is called, request=$requestData, callback=$callbackName",
            path = "web/jsbridge/resultCallback",
            module = Module.UI
        )
        // With a null request, type stays null and falls to the error branch; a request without a
        // "type" key yields an empty string, which also matches no enum value.
        val type = requestData?.optString("type")
        // Falls back to -1 when the key is missing or not an int and when requestData is null, so
        // the callback always gets a non-null code.
        val retCode = requestData?.optInt("retcode", -1) ?: -1
        // Null when "data" is absent or not a JSON object, so the callback must accept a null
        // payload.
        val jsonObject = requestData?.optJSONObject("data")
        // A new main-looper Handler queues the dispatch on each call, so the callback runs on the
        // main thread after invoke has returned.
        Handler(Looper.getMainLooper()).post {
            // Example: {"type":"bind_email","retcode":0,"data":{}} matches BIND_EMAIL.typeStr and
            // calls onResultCallbackResult(BIND_EMAIL, 0, {}). Matching is exact and
            // case-sensitive.
            when {
                type == ResultCallbackType.FORGOT_PASSWORD.typeStr -> callback.onResultCallbackResult(
                    ResultCallbackType.FORGOT_PASSWORD,
                    retCode,
                    jsonObject
                )
                type == ResultCallbackType.SECURITY_VERIFICATION.typeStr -> callback.onResultCallbackResult(
                    ResultCallbackType.SECURITY_VERIFICATION,
                    retCode,
                    jsonObject
                )
                type == ResultCallbackType.BIND_EMAIL.typeStr -> callback.onResultCallbackResult(
                    ResultCallbackType.BIND_EMAIL,
                    retCode,
                    jsonObject
                )
                type == ResultCallbackType.EMAIL_REGISTER.typeStr -> callback.onResultCallbackResult(
                    ResultCallbackType.EMAIL_REGISTER,
                    retCode,
                    jsonObject
                )
                type == ResultCallbackType.REAL_NAME.typeStr -> callback.onResultCallbackResult(
                    ResultCallbackType.REAL_NAME,
                    retCode,
                    jsonObject
                )
                type == ResultCallbackType.GAME_AUTH.typeStr -> callback.onResultCallbackResult(
                    ResultCallbackType.GAME_AUTH,
                    retCode,
                    jsonObject
                )
                type == ResultCallbackType.DELETE_ACCOUNT.typeStr -> callback.onResultCallbackResult(
                    ResultCallbackType.DELETE_ACCOUNT,
                    retCode,
                    jsonObject
                )
                type == ResultCallbackType.SWITCH_ACCOUNT.typeStr -> callback.onResultCallbackResult(
                    ResultCallbackType.SWITCH_ACCOUNT,
                    retCode,
                    jsonObject
                )
                type == ResultCallbackType.CHANGE_PASSWORD.typeStr -> callback.onResultCallbackResult(
                    ResultCallbackType.CHANGE_PASSWORD,
                    retCode,
                    jsonObject
                )
                type == ResultCallbackType.AGE_VERIFY.typeStr -> callback.onResultCallbackResult(
                    ResultCallbackType.AGE_VERIFY,
                    retCode,
                    jsonObject
                )
                else -> LogUtils.e(
                    "WebNotifyBridge.invoke error: Unknown type $type. retCode=$retCode, data=$jsonObject",
                    path = "web/jsbridge/resultCallback",
                    module = Module.UI
                )
            }
        }
    }

    /**
     * Receives each dispatched result on the main thread, with the matched type, the retcode (or
     * -1) and the optional data object.
     */
    internal interface IWebNotifyBridgeCallback {
        fun onResultCallbackResult(
            type: ResultCallbackType,
            retCode: Int,
            dataJsonObject: JSONObject?
        )
    }

    /**
     * Each typeStr is the exact "type" value a page must send. A new constant also needs its own
     * branch in invoke, because the when lists every type explicitly.
     */
    internal enum class ResultCallbackType(val typeStr: String) {
        FORGOT_PASSWORD("forget_password"),
        SECURITY_VERIFICATION("security_verification"),
        BIND_EMAIL("bind_email"),
        EMAIL_REGISTER("email_register"),
        REAL_NAME("real_name"),
        GAME_AUTH("game_auth"),
        DELETE_ACCOUNT("delete_account"),
        SWITCH_ACCOUNT("switch_account"),
        CHANGE_PASSWORD("change_password"),
        AGE_VERIFY("age_verify")
    }
}
