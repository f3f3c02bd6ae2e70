package com.torvinor.module.ua.view

import android.annotation.SuppressLint
import android.content.Context
import com.torvinor.support.basewebview.common.view.JoyPadContentWebView

/**
 * The web view of the agreement pages: scripts and page storage on (the pages need them), and
 * [url] loaded at once unless empty (the activity then loads the page itself).
 */
@SuppressLint("SetJavaScriptEnabled")
class ExWebView(context: Context, url: String) : JoyPadContentWebView(context) {
    init {
        webView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        if (url.isNotEmpty()) webView?.loadUrl(url)
    }
}
