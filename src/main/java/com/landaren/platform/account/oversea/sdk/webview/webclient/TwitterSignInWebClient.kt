package com.landaren.platform.account.oversea.sdk.webview.webclient

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

abstract class TwitterSignInWebClient : BaseWebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request becomes the text "null". The handler returns UNKNOWN for it, and the base
        // overload then consumes it because it does not start with http.
        val url = request?.url.toString()
        LogUtils.i(
            "shouldOverrideUrlLoading url :${loggableUrl(url)}",
            path = "web/twitterSign/shouldOverrideUrlLoading",
            module = Module.UI
        )
        return when (handleShouldOverrideUrlLoading(url)) {
            ShouldOverrideUrlLoading.YES -> true
            ShouldOverrideUrlLoading.NO -> false
            // Unknown URLs use the base String overload, so title updates and non-http blocking
            // still apply.
            ShouldOverrideUrlLoading.UNKNOWN -> super.shouldOverrideUrlLoading(view, url)
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        LogUtils.i(
            "shouldOverrideUrlLoading url :${loggableUrl(url)}",
            path = "web/twitterSign/shouldOverrideUrlLoading",
            module = Module.UI
        )
        return when (handleShouldOverrideUrlLoading(url)) {
            ShouldOverrideUrlLoading.YES -> true
            ShouldOverrideUrlLoading.NO -> false
            // A null URL also reaches the base overload as UNKNOWN. There it skips every check and
            // falls through to the platform default.
            ShouldOverrideUrlLoading.UNKNOWN -> super.shouldOverrideUrlLoading(view, url)
        }
    }

    private fun handleShouldOverrideUrlLoading(url: String?): ShouldOverrideUrlLoading {
        // Null or empty URLs skip the command parsing.
        if (!url.isNullOrEmpty() && url.startsWith(URL_KEY)) {
            val urlObj = Uri.parse(url)
            when (urlObj?.authority) {
                "sdkThirdLogin" -> {
                    LogUtils.i(
                        "twitter sdkThirdLogin is called from webview, url=${loggableUrl(url)}",
                        path = "web/twitterSign/sdkThirdLogin/invoke",
                        module = Module.UI
                    )
                    // Without an accessToken query parameter, the URL is still consumed but no
                    // callback fires and the page stays open.
                    val accessToken = urlObj.getQueryParameter("accessToken")
                    if (accessToken != null) {
                        // The token is passed exactly as the query decodes it. "accessToken=" with
                        // no value passes an empty string, which is not null.
                        onAccessTokenGot(accessToken)
                        // Logged only after onAccessTokenGot returns, so an exception in the
                        // callback skips this line.
                        LogUtils.i(
                            "twitter callback with accessToken",
                            path = "web/twitterSign/sdkThirdLogin/success",
                            module = Module.UI
                        )
                    }
                    return ShouldOverrideUrlLoading.YES
                }
                "showErrorPage" -> {
                    LogUtils.i(
                        "twitter showErrorPage is called from webview, url=$url",
                        path = "web/twitterSign/showErrorPage",
                        module = Module.UI
                    )
                    onShowErrorPage()
                    return ShouldOverrideUrlLoading.YES
                }
                "close" -> {
                    LogUtils.i(
                        "twitter close is called from webview, url=$url",
                        path = "web/twitterSign/close",
                        module = Module.UI
                    )
                    onClose()
                    return ShouldOverrideUrlLoading.YES
                }
                else -> {
                    LogUtils.w(
                        "twitter unrecognized authority, url=$url",
                        path = "web/twitterSign/unknown",
                        module = Module.UI
                    )
                    return ShouldOverrideUrlLoading.UNKNOWN
                }
            }
        }
        return ShouldOverrideUrlLoading.UNKNOWN
    }

    private fun loggableUrl(url: String?): String? = url?.substringBefore('?')

    abstract fun onAccessTokenGot(accessToken: String)

    @Suppress("DEPRECATION")
    @Deprecated("Checked with Sam Rowe, seems no longer support. Double check later")
    abstract fun onAccessTokenError()

    /**
     * Runs inside shouldOverrideUrlLoading before the command URL is reported as consumed. The
     * same applies to onClose.
     */
    abstract fun onShowErrorPage()
    abstract fun onClose()
}
