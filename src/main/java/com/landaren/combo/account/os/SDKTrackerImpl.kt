package com.landaren.combo.account.os

import com.landaren.combo.trace.H5LogProxy

/** Records the account facade's init outcome in the H5 log. */
object SDKTrackerImpl {
    fun trackInitSuccess() {
        H5LogProxy.recordEvent(mapOf("account_init" to "success"))
    }

    fun trackInitFailure(message: String?) {
        H5LogProxy.recordEvent(mapOf("account_init" to "failure", "message" to (message ?: "")))
    }
}
