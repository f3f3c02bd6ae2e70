package com.dalvivex.sdk.platform.module.web.webclient

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Client of the platform's web pages: pages talk to the SDK by navigating to [URL_KEY] URLs,
 * which subclasses handle; other http(s) links load in place and anything else is refused.
 */
open class BaseWebClient : WebViewClient() {

    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        if (url.isNullOrEmpty()) return true
        return !(url.startsWith("http://") || url.startsWith("https://"))
    }

    companion object {
        /** Scheme of the pages' commands, for example `mdkos://token_invalid?message=...`. */
        const val URL_KEY = "mdkos://"
    }
}
