package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.Token

// Listener interfaces of the account SDK's managers and web pages.

/** Result of exchanging the SToken for other tokens; the account carries the new tokens. */
interface ExchangeTokenCallback {
    fun onSuccess(account: Account)
    fun onFailure(exception: AccountException)
}

/** Result of asking for an action ticket with the SToken. */
interface GetActionTicketBySTokenCallback {
    fun onSuccess(ticket: String, userInfo: Map<String, Any?>)
    fun onFailure(exception: AccountException)
}

/** The bind-email page closed; code 0 means the email was bound. */
interface IBindEmailCallback {
    fun onClose(code: Int)
}

/** Debug switch that asks the server to skip captchas (header x-rpc-auto_test). */
interface ICloseCaptchaFlagProvider {
    val closeCaptchaFlag: Boolean
}

/** The email-register page registered an account (with a ticket to sign in) or closed. */
interface IEmailRegisterCallback {
    fun onSuccess(account: String, authTicket: String)
    fun onClose(code: Int)
}

/** The forgot-password page reset the password of an account or closed. */
interface IForgotPasswordCallback {
    fun onSuccess(account: String)
    fun onClose(code: Int)
}

/** Whether the third-party account of a bind ticket already has a passport email. */
interface IGetActionTicketInfoCallback {
    fun onSuccess(thirdPartyBounded: Boolean, thirdPartyEmail: String)
    fun onFailure(exception: AccountException)
}

/** Base of callbacks of calls through the PassportToken service. */
interface IPassportTokenCallback {
    fun onFailure(exception: AccountException)
}

/** Result of getCrossTokenUrlBySToken: a URL that signs the page in. */
interface IGetCrossTokenUrlCallback : IPassportTokenCallback {
    fun onSuccess(url: String)
}

/** Result of reactivating a deleted-pending account. */
interface IReactivateCallback {
    fun onSuccess(account: Account)
    fun onFailure(exception: AccountException)
}

/** The risk-verify flow passed or closed with a code. */
interface IRiskVerifyCallback {
    fun onVerifySuccess()
    fun onClose(code: Int)
}

/** The risk-verify page passed or closed with a code. */
interface IRiskVerifyWebCallback {
    fun onVerifySuccess()
    fun onClose(code: Int)
}

/** Result of the password sign-in. */
interface ISignInCallback {
    fun onSuccess(account: Account)
    fun onBindEmail(account: Account, emailBindTicket: String?)
    fun onFailure(exception: AccountException)
}

/** Result of binding a third-party account to the signed-in account. */
interface IThirdPartyBindBySTokenCallback {
    fun onSuccess(account: Account)
    fun onFailure(exception: AccountException)
}

/** Result of registering a passport account for a third-party account. */
interface IThirdPartyRegisterCallback {
    fun onSuccess(account: Account)
    fun onFailure(exception: AccountException)
}

/** Result of a third-party sign-in. */
interface IThirdPartySignInCallback {
    fun onSuccess(account: Account, isNewRegister: Boolean)
    fun onNeedBindEmail(account: Account, bindEmailActionTicket: String, isFromBindThirdPartyWithEmail: Boolean)
    fun onFailure(exception: AccountException)
}

/** Events of the microblog sign-in page. */
interface ITwitterSignInCallback {
    fun onSuccess(accessToken: String)
    fun onError()
    fun onShowErrorPage()
    fun onClose(code: Int)
}

/** Result of the microblog sign-in page as seen by its opener. */
interface ITwitterSignInWebCallback {
    fun onSuccess(accessToken: String)
    fun onFailure()
}

/** The Vietnamese real-name flow passed or closed. */
interface IVNRealnameCallback {
    fun onSuccess()
    fun onClose(code: Int)
}

/** The Vietnamese real-name page passed or closed. */
interface IVNRealnameWebViewCallback {
    fun onSuccess()
    fun onClose(code: Int)
}

/** Result of a sign-out. */
interface SignOutCallback {
    fun onSuccess()
    fun onFailure(exception: AccountException)
}

/** Result of verifying one token. */
interface VerifyTokenCallback {
    fun onSuccess(token: Token)
    fun onFailure(token: Token, e: AccountException)
}

/** Result of verifying all tokens of an account. */
interface VerifyTokenListCallback {
    fun onSuccess()
    fun onFailure(exception: AccountException)
}
