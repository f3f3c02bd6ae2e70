package com.dalvivex.sdk.platform.module.login.passport

/**
 * Whether a sign-in in another app or browser is under way (its answer awaited) or not; the
 * state AuthLoginManager keeps, shared by the other screens that import it from this package.
 */
typealias AuthState = AuthLoginManager.AuthState
