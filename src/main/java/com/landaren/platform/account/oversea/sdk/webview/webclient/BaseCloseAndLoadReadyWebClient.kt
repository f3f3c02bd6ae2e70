/*
 * Adds two page-to-native commands on top of BaseWebViewClient. Navigating to the custom scheme
 * with authority "loadReady" or "close" calls the matching abstract hook and consumes the
 * navigation. Both shouldOverrideUrlLoading overloads funnel into handleShouldOverrideUrlLoading.
 * Anything it does not claim goes to BaseWebViewClient's String overload, which still handles
 * title updates and blocks non-http URLs.
 */
package com.landaren.platform.account.oversea.sdk.webview.webclient

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

internal abstract class BaseCloseAndLoadReadyWebClient : BaseWebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request becomes the text "null" here, which fails the scheme check and goes to
        // the base handling.
        val url = request?.url.toString()
        LogUtils.i(
            "shouldOverrideUrlLoading url :$url",
            path = "web/baseCloseAndReady/shouldOverrideUrlLoading",
            module = Module.UI
        )
        return when (handleShouldOverrideUrlLoading(url)) {
            ShouldOverrideUrlLoading.YES -> true
            ShouldOverrideUrlLoading.NO -> false
            // The super call with a String argument runs BaseWebViewClient's deprecated String
            // overload, not its request overload.
            ShouldOverrideUrlLoading.UNKNOWN -> super.shouldOverrideUrlLoading(view, url)
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        LogUtils.i(
            "shouldOverrideUrlLoading url :$url",
            path = "web/baseCloseAndReady/shouldOverrideUrlLoading",
            module = Module.UI
        )
        return when (handleShouldOverrideUrlLoading(url)) {
            ShouldOverrideUrlLoading.YES -> true
            ShouldOverrideUrlLoading.NO -> false
            ShouldOverrideUrlLoading.UNKNOWN -> super.shouldOverrideUrlLoading(view, url)
        }
    }

    private fun handleShouldOverrideUrlLoading(url: String?): ShouldOverrideUrlLoading {
        if (url != null && url.startsWith(URL_KEY)) {
            val urlObj = Uri.parse(url)
            when (urlObj?.authority) {
                "loadReady" -> {
                    LogUtils.i(
                        "BaseCloseAndLoadReadyWebClient loadReady is called from webview, url=$url",
                        path = "web/baseCloseAndReady/loadReady",
                        module = Module.UI
                    )
                    onLoadReady()
                }
                "close" -> {
                    LogUtils.i(
                        "BaseCloseAndLoadReadyWebClient close is called from webview, url=$url",
                        path = "web/baseCloseAndReady/close",
                        module = Module.UI
                    )
                    onClose()
                }
                else -> {
                    LogUtils.w(
                        "BaseCloseAndLoadReadyWebClient unrecognized authority, url=$url",
                        path = "web/baseCloseAndReady/unknown",
                        module = Module.UI
                    )
                    return ShouldOverrideUrlLoading.UNKNOWN
                }
            }
            // Reached only after onLoadReady or onClose has run; YES makes the WebView skip
            // loading the custom-scheme URL.
            return ShouldOverrideUrlLoading.YES
        }
        return ShouldOverrideUrlLoading.UNKNOWN
    }

    /**
     * Called synchronously inside shouldOverrideUrlLoading each time the page navigates to the
     * loadReady URL, and likewise onClose for the close URL.
     */
    abstract fun onLoadReady()
    abstract fun onClose()
}
