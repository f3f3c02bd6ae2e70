package com.dalvivex.sdk.platform.module.login.passport

/** Whether a provider's browser sign-in is under way (its answer is awaited) or not. */
enum class AuthState {
    Authing,
    Other
}
