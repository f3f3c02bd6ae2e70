package com.landaren.platform.account.oversea.sdk

/** How far a sign-out reaches: memory only, memory and storage, or also the server session. */
enum class SignOutStrategy {
    MEMORY_ONLY,
    MEMORY_AND_LOCAL,
    LOCAL_AND_REMOTE,
}
