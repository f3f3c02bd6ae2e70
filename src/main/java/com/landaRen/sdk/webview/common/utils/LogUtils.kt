/*
 * Writes web-view debug and error messages to logcat under one fixed tag, with an optional
 * throwable's stack.
 */
package com.landaRen.sdk.webview.common.utils

import android.util.Log

/** Logcat logging for the web-view layer. */
object LogUtils {
    private const val TAG = "ComboWebView"

    @JvmStatic
    @JvmOverloads
    fun d(msg: String?, t: Throwable? = null) {
        // A null message is logged as the text "null".
        Log.d(TAG, msg ?: "null", t)
    }

    @JvmStatic
    @JvmOverloads
    fun e(msg: String?, t: Throwable? = null) {
        Log.e(TAG, msg ?: "null", t)
    }
}
