package com.torvovex.ui.custom

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.manager.callback.ITwitterSignInCallback
import com.landaren.platform.account.oversea.sdk.webview.webclient.TwitterSignInWebClientWrapper

/**
 * The web client of the passport microblog sign-in page: the account SDK's client, which hands
 * the page's token, error page and close commands to [callback], plus the error page when the
 * sign-in page itself cannot load (this client replaces the frame's own).
 */
internal class PassportTwitterSignInWebViewClient(callback: ITwitterSignInCallback?) :
    TwitterSignInWebClientWrapper(callback) {

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        if (request?.isForMainFrame == true) callback?.onShowErrorPage()
    }
}
