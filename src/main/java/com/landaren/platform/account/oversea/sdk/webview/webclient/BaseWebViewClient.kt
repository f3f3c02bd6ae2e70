package com.landaren.platform.account.oversea.sdk.webview.webclient

import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

open class BaseWebViewClient : WebViewClient() {

    companion object {
        const val JS_EVENT_TYPE_BACK = "accountActionBack"
        const val JS_EVENT_TYPE_SET_ACTION_TICKET = "accountSetActionTicketInfo"
        const val URL_KEY = "uniwebview://"
    }

    protected enum class ShouldOverrideUrlLoading {
        YES,
        NO,
        UNKNOWN
    }

    var subscriber: LoadUrlSubscriber? = null

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()
        // An empty URL is consumed. A null request gives "null", which fails the http check and is
        // also consumed.
        return if (!TextUtils.isEmpty(url)) {
            if (url.startsWith(URL_KEY)) {
                val parse = Uri.parse(url)
                // get authority is "title" and replace WebView title
                if ("title" == parse.authority) {
                    // The query value is returned decoded, or null when "title" is absent. null is
                    // passed on as is.
                    val decode = parse.getQueryParameter("title")
                    subscriber?.updateTitle(decode)
                }
                true
            } else if (!url.startsWith("http")) {
                true //截取URL return
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }
        } else true
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (!url.isNullOrEmpty()) {
            if (url.startsWith(URL_KEY)) {
                val parse = Uri.parse(url)
                // get authority is "title" and replace WebView title
                if ("title" == parse.authority) {
                    val decode = parse.getQueryParameter("title")
                    subscriber?.updateTitle(decode)
                }
                return true
            } else if (!url.startsWith("http")) {
                return true
            }
        } else if (url != null) {
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // On finish the subscriber runs before super. On start it runs after super.
        subscriber?.finish(view, url)
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        subscriber?.onPageStarted(view, url, favicon)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // With a subscriber set, only it sees the error. The platform handling runs only when none
        // is set.
        if (subscriber != null) {
            subscriber?.onError(view, request, error)
        } else {
            super.onReceivedError(view, request, error)
        }
    }

    /**
     * Every method has an empty default, so implementers override only what they need.
     */
    interface LoadUrlSubscriber {

        /**
         * Set the WebView Title
         * @param title title taken from the URL, may be null
         */
        fun updateTitle(title: String?) {}

        /**
         * Loading finished
         * @param view WebView object
         * @param url loaded URL
         */
        fun finish(view: WebView?, url: String?) {}

        /**
         * Loading error
         * @param view WebView object
         * @param request request information
         * @param error Error message
         */
        fun onError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {}

        /**
         * Start loading
         * @param view WebView object
         * @param url URL being loaded
         * @param favicon page icon, if any
         */
        fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {}
    }
}
