package com.landaren.platform.account.oversea.sdk.debug

/** A test account that the debug sign-in helper remembers. */
data class DebugAccount(val username: String, val password: String)
