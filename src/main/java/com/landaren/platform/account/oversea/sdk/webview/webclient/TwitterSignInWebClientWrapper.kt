/*
 * Passes TwitterSignInWebClient's hooks on to an optional ITwitterSignInCallback and logs each
 * one. Only a received token or a close unregisters the "getHTTPRequestHeaders" JavaScript bridge;
 * an error page or a token error leaves it registered. A null callback skips the notification, but
 * the unregistering still happens.
 */
package com.landaren.platform.account.oversea.sdk.webview.webclient

import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.manager.callback.ITwitterSignInCallback
import com.landaren.platform.account.oversea.sdk.webview.js.JsFactory

open class TwitterSignInWebClientWrapper(val callback: ITwitterSignInCallback?) :
    TwitterSignInWebClient() {

    override fun onAccessTokenGot(accessToken: String) {
        // The token goes to the callback before the bridge is removed.
        callback?.onSuccess(accessToken)
        unRegisterBridges()
        LogUtils.i(
            "loadTwitterSignInWeb, onAccessTokenGot is called",
            path = "web/twitterSignIn/success",
            module = Module.API
        )
    }

    override fun onShowErrorPage() {
        callback?.onShowErrorPage()
        LogUtils.i(
            "loadTwitterSignInWeb, onShowErrorPage is called",
            path = "web/twitterSignIn/showErrorPage",
            module = Module.API
        )
    }

    override fun onClose() {
        // A close is reported to the callback with the fixed code -20451.
        callback?.onClose(-20451)
        unRegisterBridges()
        LogUtils.i(
            "loadTwitterSignInWeb, onClose is called",
            path = "web/twitterSignIn/tokenError",
            module = Module.API
        )
    }

    override fun onAccessTokenError() {
        callback?.onError()
        LogUtils.i(
            "loadTwitterSignInWeb, onAccessTokenError is called",
            path = "web/twitterSignIn/tokenError",
            module = Module.API
        )
    }

    private fun unRegisterBridges() {
        JsFactory.unRegister("getHTTPRequestHeaders")
    }
}
