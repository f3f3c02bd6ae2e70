package com.dalvivex.sdk.platform.config

import android.util.Log

/** Progress and result of one captcha challenge started by [ManMachineVerify]. */
interface GeeTestCallback {
    fun onGeeTestStart() {
        Log.d(TAG, "captcha started")
    }

    fun onUserCancel() {
        Log.d(TAG, "captcha cancelled by the user")
    }

    fun onUserTestFail() {
        Log.d(TAG, "captcha failed")
    }

    /** [result]: JSON with `geetest_challenge`, `geetest_validate` and `geetest_seccode`. */
    fun onSuccess(result: String?)

    private companion object {
        const val TAG = "GeeTestCallback"
    }
}
