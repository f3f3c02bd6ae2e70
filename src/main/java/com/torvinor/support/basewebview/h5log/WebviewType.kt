package com.torvinor.support.basewebview.h5log

/** What hosts a web page, as named in the web-view reports. */
enum class WebviewType(val webviewType: String) {
    WEBVIEW_TYPE_ACTIVITY("activity"),
    WEBVIEW_TYPE_MDK_OR_CHANNEL("mdk_or_channel")
}
