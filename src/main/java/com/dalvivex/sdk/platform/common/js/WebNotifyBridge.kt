/*
 * Receives result messages from a web page through the bridge and hands them to the callback on
 * the main thread. invoke first drops calls from any WebView other than the one given at
 * construction, then reads "type", "retcode" and "data" from the request. It then posts a task
 * that matches the type string against each ResultCallbackType and forwards the match, logging an
 * error for any other type.
 */
package com.dalvivex.sdk.platform.common.js

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.torvinor.framework.utils.ComboLog
import com.torvinor.support.basewebview.h5log.WebviewType
import com.torvinor.support.basewebview.js.BaseCallbackBridge
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import org.json.JSONObject

/**
 *  处理网页 web/jsbridge/resultCallback 回调，
 *  按 type 分发到主线程的回调
 */
class WebNotifyBridge(private val originalWebView: WebView, private val callback: IWebNotifyBridgeCallback) :
        BaseCallbackBridge() {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * Called on the main thread at most once per request, and only for a recognized type;
     * dataJsonObject is null when the request has no "data" object or the request is null.
     */
    interface IWebNotifyBridgeCallback {
        /**
         * Callback after [web/jsbridge/resultCallback] invoked
         */
        fun onResultCallbackResult(type: ResultCallbackType, retCode: Int, dataJsonObject: JSONObject?)
    }

    override fun invoke(
            webView: WebView,
            request: JSONObject?,
            callbackName: String?,
            webviewType: WebviewType,
            webviewName: String
    ) {
        // When m__m is set and isRedirect(0) is true, the whole call goes to invocationDispatch
        // with index 0 and every argument, and the checks below are skipped.
        m__m?.takeIf { it.isRedirect(0) }?.run {
            invocationDispatch(0, this@WebNotifyBridge, webView, request, callbackName, webviewType, webviewName)
            return
        }
        if (originalWebView != webView) {
            ComboLog.w("WebNotifyBridge is invoked from different webview, data=$request, callback=$callbackName")
            return
        }
        ComboLog.i("WebNotifyBridge.invoke is called, request=$request, callback=$callbackName")
        // A null request gives type null and retCode -1, so it ends in the else branch; for
        // example {"type":"bind_email","retcode":0} becomes BIND_EMAIL, 0, null data.
        val type = request?.optString("type")
        val retCode = request?.optInt("retcode", -1) ?: -1
        val dataJsonObject = request?.optJSONObject("data")

        // Only the dispatch is posted, so the callback runs after invoke has returned, on the main
        // looper, whatever thread called invoke.
        Handler(Looper.getMainLooper()).post {
            when (type) {
                ResultCallbackType.FORGOT_PASSWORD.getTypeStr() -> {
                    callback.onResultCallbackResult(ResultCallbackType.FORGOT_PASSWORD, retCode, dataJsonObject)
                }
                ResultCallbackType.SECURITY_VERIFICATION.getTypeStr() -> {
                    callback.onResultCallbackResult(ResultCallbackType.SECURITY_VERIFICATION, retCode, dataJsonObject)
                }
                ResultCallbackType.BIND_EMAIL.getTypeStr() -> {
                    callback.onResultCallbackResult(ResultCallbackType.BIND_EMAIL, retCode, dataJsonObject)
                }
                ResultCallbackType.EMAIL_REGISTER.getTypeStr() -> {
                    callback.onResultCallbackResult(ResultCallbackType.EMAIL_REGISTER, retCode, dataJsonObject)
                }
                else -> {
                    ComboLog.e(
                            "WebNotifyBridge.invoke error, web/jsbridge/resultCallback: Unknown type $type. retCode=$retCode, data=$dataJsonObject"
                    )
                }
            }
        }
    }

    /**
     * Each constant holds the exact, case-sensitive string a page sends as "type"; a new constant
     * also needs its own branch in invoke, or it is logged as unknown.
     */
    enum class ResultCallbackType(private val typeStr: String) {
        // 忘记密码
        FORGOT_PASSWORD("forget_password"),
        SECURITY_VERIFICATION("security_verification"),
        BIND_EMAIL("bind_email"),
        EMAIL_REGISTER("email_register"),
        ;

        companion object {
            @JvmField
            var m__m: RuntimeDirector? = null
        }

        // 接口里的 type
        fun getTypeStr(): String {
            m__m?.takeIf { it.isRedirect(0) }?.run {
                return invocationDispatch(0, this@ResultCallbackType, *ArrayHelper.EMPTY) as String
            } ?: run {
                return typeStr
            }
        }
    }
}
