package com.torvinor.support.basewebview.js;

import android.webkit.WebView;

import com.torvinor.support.basewebview.h5log.WebviewType;

import org.json.JSONObject;

/**
 * A handler for one message type that a page posts to the native side. Java, so that handlers
 * may take the arguments as nullable or not (the page host always passes its web view).
 */
public interface BaseBridge {
    /** {@code callback} names the page's JS function that takes the answer, when one is expected. */
    void invoke(WebView webView, JSONObject data, String callback, WebviewType webviewType, String webviewName);
}
