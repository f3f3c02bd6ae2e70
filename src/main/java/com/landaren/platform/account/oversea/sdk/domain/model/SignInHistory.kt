package com.landaren.platform.account.oversea.sdk.domain.model

import java.io.Serializable

/** Accounts signed in on this device, one item per account and login type. */
data class SignInHistory(val data: List<SignInHistoryItem>) : Serializable {
    companion object {
        @JvmStatic
        fun empty() = SignInHistory(emptyList())
    }
}

/**
 * One history entry. Callers name the account either accountInfo or account; one of them must be
 * given.
 */
class SignInHistoryItem(
    accountInfo: Account? = null,
    val lastSignedInTimeMillis: Long,
    account: Account? = null,
) : Serializable {
    val account: Account = requireNotNull(account ?: accountInfo) { "SignInHistoryItem needs an account" }

    val accountInfo: Account get() = account

    override fun equals(other: Any?): Boolean =
        other is SignInHistoryItem && other.account == account && other.lastSignedInTimeMillis == lastSignedInTimeMillis

    override fun hashCode(): Int = 31 * account.hashCode() + lastSignedInTimeMillis.hashCode()
}
