package com.torvinor.support.base.utils

import android.util.Log

/**
 * The SDK's record of its conversation with the game: each invoke and each callback, with its
 * function name, parameters and result, written to the log under one tag.
 */
object ComboDataReportUtils {
    private const val TAG = "ComboDataReport"

    /** [type] is "invoke" or "callback". */
    @JvmStatic
    fun report(type: String, funcName: String, params: String?, result: String?) {
        Log.i(TAG, "[$type] $funcName params=${params.orEmpty()} result=${result.orEmpty()}")
    }
}
