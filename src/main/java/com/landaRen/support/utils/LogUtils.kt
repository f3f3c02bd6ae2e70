package com.landaRen.support.utils

import android.util.Log

/** Logcat logging for the support layer, under one tag; a throwable is appended with its stack. */
object LogUtils {
    private const val TAG = "ComboSupport"

    @JvmStatic
    @JvmOverloads
    fun d(msg: String?, t: Throwable? = null) {
        Log.d(TAG, msg ?: "null", t)
    }

    @JvmStatic
    @JvmOverloads
    fun i(msg: String?, t: Throwable? = null) {
        Log.i(TAG, msg ?: "null", t)
    }

    @JvmStatic
    @JvmOverloads
    fun w(msg: String?, t: Throwable? = null) {
        Log.w(TAG, msg ?: "null", t)
    }

    @JvmStatic
    fun w(t: Throwable?) {
        Log.w(TAG, t)
    }

    @JvmStatic
    @JvmOverloads
    fun e(msg: String?, t: Throwable? = null) {
        Log.e(TAG, msg ?: "null", t)
    }
}
