/*
 * Intercepts WebView navigations for the user-center page: every call is first reported through
 * WebviewH5Log, then URLs starting with URL_KEY are dispatched on their Uri authority to abstract
 * hooks that subclasses implement. Most branches record a code and message with setCallbackResult
 * before calling their hook. Every matched branch returns true so the WebView does not load that
 * URL, and anything else goes to the base client.
 */
package com.dalvivex.sdk.platform.module.web.webclient

import android.net.Uri
import android.text.TextUtils
import android.webkit.WebView
import com.torvinor.support.basewebview.h5log.WebviewH5Log
import com.torvinor.support.basewebview.h5log.WebviewType
import com.landaRen.support.utils.LogUtils

abstract class UserCenterWebClient : BaseWebClient() {

    /**
     * The report is sent for every URL, including null or unmatched ones, before any filtering.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        LogUtils.d("UserCenterWebClient->shouldOverrideUrlLoading:$url")
        val h5LogParams = HashMap<String, String?>()
        h5LogParams["url"] = url
        h5LogParams["mdk_webview_client"] = "UserCenterWebClient"
        WebviewH5Log.h5Report(
            "webview_client_callback_should_override_url_loading",
            WebviewType.WEBVIEW_TYPE_MDK_OR_CHANNEL.webviewType,
            h5LogParams,
            WebviewType.WEBVIEW_TYPE_MDK_OR_CHANNEL
        )
        // TextUtils.isEmpty is true for null, so url!! is reached only with a non-null value.
        if (!TextUtils.isEmpty(url) && url!!.startsWith(URL_KEY)) {
            val key: Uri = Uri.parse(url)
            when (key.authority) {
                "token_error" -> {
                    setCallbackResult(RetCode.SUCCESS, RetMessage.TOKEN_ERROR)
                    tokenError()
                    return true
                }
                "token_invalid" -> {
                    setCallbackResult(RetCode.SUCCESS, RetMessage.TOKEN_INVALID)
                    // Without a message query parameter the result is still set and true is
                    // returned, but tokenInvalid is not called.
                    key.getQueryParameter("message")?.let {
                        tokenInvalid(it)
                    }
                    return true
                }
                "switch_account" -> {
                    setCallbackResult(RetCode.SUCCESS, RetMessage.SWITCH_ACCOUNT)
                    logout()
                    return true
                }
                "login" -> {
                    setCallbackResult(RetCode.SUCCESS, RetMessage.CHANGE_PWD_SUCCESS)
                    changePwd(key.getQueryParameter("token") ?: "")
                    return true
                }
                "bindGoogle" -> {
                    // The two social-bind branches call their hook without setting a callback
                    // result.
                    bindGoogle()
                    return true
                }
                "bindFacebook" -> {
                    bindFacebook()
                    return true
                }
                "bind_account" -> {
                    setCallbackResult(RetCode.SUCCESS, RetMessage.BIND_ACCOUNT)
                    bind()
                    return true
                }
                "account_delete" -> {
                    setCallbackResult(RetCode.SUCCESS, RetMessage.ACCOUNT_DELETE)
                    unRegister()
                    return true
                }
            }
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    object RetCode {
        const val SUCCESS = 0
        const val FAILED = -1
    }

    object RetMessage {
        const val TOKEN_ERROR = "Token Error"
        const val TOKEN_INVALID = "Token Invalid"
        const val SWITCH_ACCOUNT = "Switch Account"
        const val CHANGE_PWD_SUCCESS = "Change PWD Success"
        const val BIND_ACCOUNT = "Bind Account"
        const val ACCOUNT_DELETE = "Account Delete"
        const val USER_CLOSE = "User Close"
    }

    abstract fun setCallbackResult(retCode: Int, retMessage: String)

    abstract fun logout()

    abstract fun changePwd(token: String)

    abstract fun tokenError()

    abstract fun tokenInvalid(errMsg: String)

    abstract fun bindGoogle()

    abstract fun bindFacebook()

    abstract fun bind()

    abstract fun unRegister()
}
