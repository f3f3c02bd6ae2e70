/*
 * Gathers the results of several token verifications for one account and reports only once, after
 * the last result returns. A shared counter held in a Ref.IntRef is decremented on each success or
 * failure, and the call that brings it to zero runs onAllResultsReturned. Along the way, a failure
 * either sets forceSignOut or deletes the failed token. The final step then either signs out of
 * memory and local storage and reports failure, or saves the account and reports success.
 */
package com.landaren.platform.account.oversea.sdk.domain

import com.landaren.platform.account.oversea.sdk.SignOutStrategy
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.manager.AccountManager
import com.landaren.platform.account.oversea.sdk.manager.SignInManager
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenListCallback
import kotlin.jvm.internal.Ref

/**
 * pendingRequestCount must start at the number of verifications issued, because only the call that
 * brings it exactly to zero reports a result.
 */
class VerifyTokensCallback(
        private val pendingRequestCount: Ref.IntRef,
        private val account: Account,
        private val callback: VerifyTokenListCallback?
) : VerifyTokenCallback {

    var forceSignOut = false

    /**
     * Holds the code of the latest failure. The initial value is what gets reported if the account
     * ends up invalid with no failure recorded.
     */
    var errorCode = -20001

    override fun onSuccess(token: Token) {
        pendingRequestCount.element--
        account.updateToken(token)
        // The account is saved after every success, not only at the end.
        AccountManager.updateCurrentAccountAndSignInHistory(account)
        if (pendingRequestCount.element == 0) {
            onAllResultsReturned()
        }
    }

    override fun onFailure(token: Token, e: AccountException) {
        // Codes -3203 and -3201, and -100 on an SToken, force a sign-out. Code -100 on any other
        // token only drops that token, which can still leave the account invalid at the end.
        when (e.code) {
            -3203, -3201 -> {
                errorCode = e.code
                forceSignOut = true
            }
            -100 ->
                if (token is Token.SToken) {
                    errorCode = e.code
                    forceSignOut = true
                } else {
                    errorCode = e.code
                    account.deleteToken(token)
                }
            else -> {
                errorCode = e.code
                LogUtils.i(
                    "verifyTokens onFailure with unhandled error, code=$errorCode",
                    path = "account/token/verify/failure",
                    module = Module.API
                )
            }
        }
        pendingRequestCount.element--
        if (pendingRequestCount.element == 0) {
            onAllResultsReturned()
        }
    }

    fun onAllResultsReturned() {
        // Validity is checked after every deletion has happened, so losing a needed token signs
        // the user out even when forceSignOut was never set.
        if (forceSignOut || !account.isValid()) {
            SignInManager.signOut(SignOutStrategy.MEMORY_AND_LOCAL)
            callback?.onFailure(
                AccountApiException(
                    errorCode,
                    "verifyTokens sign out, forceSignOut=$forceSignOut", ""
                )
            )
        } else {
            AccountManager.updateCurrentAccountAndSignInHistory(account)
            callback?.onSuccess()
        }
    }
}
