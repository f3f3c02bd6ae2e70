/*
 * Wraps android.util.Log so that every framework message goes out under the one TAG. Each level
 * method accepts a null message, which is logged as empty, and an optional throwable.
 */
package com.torvinor.framework.utils

import android.util.Log

/**
 * The framework's log, on android.util.Log under one tag.
 */
object ComboLog {
    const val TAG = "ComboSDK"

    @JvmStatic
    @JvmOverloads
    fun v(msg: String?, tr: Throwable? = null) {
        Log.v(TAG, msg ?: "", tr)
    }

    @JvmStatic
    @JvmOverloads
    fun d(msg: String?, tr: Throwable? = null) {
        Log.d(TAG, msg ?: "", tr)
    }

    @JvmStatic
    @JvmOverloads
    fun i(msg: String?, tr: Throwable? = null) {
        Log.i(TAG, msg ?: "", tr)
    }

    @JvmStatic
    @JvmOverloads
    fun w(msg: String?, tr: Throwable? = null) {
        Log.w(TAG, msg ?: "", tr)
    }

    @JvmStatic
    @JvmOverloads
    fun e(msg: String?, tr: Throwable? = null) {
        Log.e(TAG, msg ?: "", tr)
    }
}
