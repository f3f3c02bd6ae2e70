/*
 * Carries out the steps of a third-party sign-in that the server ties to an action ticket. It can
 * read what the ticket says about the third-party email, register a new account from the ticket,
 * or bind the ticket to the account already signed in. Each public method builds its API service
 * through HttpUtils and sends one parameter map as both the signature input and the request body.
 * It runs the call through dispatchDefault and turns each ResponseAction into a case of its own
 * callback type. Success entities go to a matching internal handler. The two handlers that build
 * an account store it through AccountManager before they report Success.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.data.remote.api.PassportApi
import com.landaren.platform.account.oversea.sdk.data.remote.api.VerifierApi
import com.landaren.platform.account.oversea.sdk.data.remote.entity.BindThirdPartyBySTokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.GetActionTicketInfoEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.RegisterByThirdPartyEntity
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetUnExpectedException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.internal.report.OtherLoginInEvent
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.RSAUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.BindThirdPartyBySTokenAction
import com.landaren.platform.account.oversea.sdk.manager.callback.GetActionTicketInfoAction
import com.landaren.platform.account.oversea.sdk.manager.callback.RegisterByThirdPartyAction

/**
 * Keeps no fields of its own; the only shared state it touches is the current account and sign-in
 * history held by AccountManager.
 */
object ThirdPartyOptimizationManager {
    /**
     * Asks VerifierApi what the ticket records for a bind_thirdparty action, and reports whether
     * the email should link to an existing account or create a new one.
     */
    fun getActionTicketInfo(
        actionTicket: String,
        callback: (GetActionTicketInfoAction) -> Unit
    ) {
        val service = HttpUtils.create(VerifierApi::class.java, TorvoVexInfo.apiUrl)

        // A null service ends the request before any network call, with an AccountSystemException
        // carrying code -20002; the same check and code open the other two public methods.
        if (service == null) {
            LogUtils.e(
                logTag = Module.API,
                action = "token/getActionTicketInfo/failed",
                content = "service is null in getActionTicketInfo"
            )
            callback.invoke(
                GetActionTicketInfoAction.Failure(
                    AccountSystemException(
                        message = "sign in api service is null",
                        code = -20002
                    )
                )
            )
            return
        }

        val header = RequestUtils.createHeaders()
        // The same map feeds createSign and createBody, so any key added or renamed here changes
        // both the body and its signature together.
        val params: Map<String, Any?> = hashMapOf(
            "action_type" to "bind_thirdparty",
            "action_ticket" to actionTicket
        )

        val call = service.getActionTicketInfo(
            header,
            RequestUtils.createSign(params),
            RequestUtils.createBody(params)
        )

        // GetEntitySuccess goes on to the entity handler, Failure passes its exception through
        // unchanged, and any other ResponseAction becomes an AccountNetUnExpectedException.
        call.dispatchDefault().let { responseActionFlow ->
            responseActionFlow.handleResponse {
                when (it) {
                    is ResponseAction.GetEntitySuccess -> {
                        handleGetActionTicketInfoEntity(it.entity, callback)
                    }

                    is ResponseAction.Failure -> {
                        callback.invoke(
                            GetActionTicketInfoAction.Failure(
                                it.exception
                            )
                        )
                    }

                    else -> {
                        // The callback is invoked before the error is logged.
                        callback.invoke(
                            GetActionTicketInfoAction.Failure(
                                AccountNetUnExpectedException(
                                    message = "unexpected responseAction in getActionTicketInfo"
                                )
                            )
                        )

                        LogUtils.e(
                            logTag = Module.API,
                            action = "token/getActionTicketInfo/failed",
                            content = "unexpected responseAction in getActionTicketInfo"
                        )
                    }
                }
            }
        }
    }

    internal fun handleGetActionTicketInfoEntity(
        entity: GetActionTicketInfoEntity,
        callback: (GetActionTicketInfoAction) -> Unit
    ) {
        val thirdPartyBounded = entity.bindThirdPartyExt?.thirdPartyEmailBounded
        if (thirdPartyBounded == null) {
            callback.invoke(
                GetActionTicketInfoAction.Failure(
                    AccountNetUnExpectedException(
                        message = "thirdPartyBounded is null in getActionTicketInfoOnThirdPartyOptimization"
                    )
                )
            )
            return
        }

        // Plain access is used here because this line is reached only when the safe call above
        // found bindThirdPartyExt non-null.
        val email = entity.bindThirdPartyExt.thirdPartyEmail
        if (email.isNullOrEmpty()) {
            callback.invoke(
                GetActionTicketInfoAction.Failure(
                    AccountNetUnExpectedException(
                        message = "thirdPartyEmail is null or empty in getActionTicketInfoOnThirdPartyOptimization"
                    )
                )
            )
            return
        }

        // Both fields are validated before branching, so either outcome always carries a non-empty
        // email.
        if (thirdPartyBounded) {
            callback.invoke(
                GetActionTicketInfoAction.NeedLinkExisting(
                    email
                )
            )
            return
        }

        callback.invoke(
            GetActionTicketInfoAction.NeedCreateNew(
                email
            )
        )
    }

    /**
     * Registers a new account from the action ticket. loginType, thirdPartyToken and
     * thirdPartySignInTime are not sent to the server; they are passed on only to build the
     * account from the response.
     */
    fun registerByThirdParty(
        loginType: LoginType,
        actionTicket: String,
        thirdPartyToken: String,
        thirdPartySignInTime: Long,
        password: String?,
        callback: (RegisterByThirdPartyAction) -> Unit
    ) {
        val service = HttpUtils.create(PassportApi::class.java, TorvoVexInfo.apiUrl)

        if (service == null) {
            LogUtils.e(
                logTag = Module.API,
                action = "thirdLogin/registerByThirdParty/failed",
                content = "service is null in registerByThirdParty"
            )
            callback.invoke(
                RegisterByThirdPartyAction.Failure(
                    AccountSystemException(
                        message = "sign in api service is null",
                        code = -20002
                    )
                )
            )
            return
        }

        // The password is optional. When present it is RSA-encrypted with the public key, and when
        // absent the params keep a null "password" entry.
        val encryptedPassword = password?.let {
            RSAUtils.encryptByPublicKey(it)
        }

        val header = RequestUtils.createHeaders()
        // token_type is always sent as 1.
        val params: MutableMap<String, Any?> = hashMapOf(
            "action_ticket" to actionTicket,
            "password" to encryptedPassword,
            "token_type" to 1
        )
        val call = service.registerByThirdParty(
            header,
            RequestUtils.createSign(params),
            RequestUtils.createBody(params)
        )

        call.dispatchDefault().let { responseActionFlow ->
            responseActionFlow.handleResponse {
                // Besides success and failure, this call can return NeedStrongPassword, which is
                // passed on with the server's displayable message rather than folded into Failure.
                when (it) {
                    is ResponseAction.GetEntitySuccess -> {
                        handleRegisterByThirdPartyEntity(
                            it.entity,
                            loginType,
                            thirdPartyToken,
                            thirdPartySignInTime,
                            callback
                        )
                    }

                    is ResponseAction.Failure -> {
                        callback.invoke(
                            RegisterByThirdPartyAction.Failure(
                                it.exception
                            )
                        )
                    }

                    is ResponseAction.NeedStrongPassword -> {
                        callback.invoke(
                            RegisterByThirdPartyAction.NeedStrongPassword(
                                it.displayableMsg
                            )
                        )
                    }

                    else -> {
                        callback.invoke(
                            RegisterByThirdPartyAction.Failure(
                                AccountNetUnExpectedException(
                                    message = "unexpected responseAction in registerByThirdParty"
                                )
                            )
                        )

                        LogUtils.e(
                            logTag = Module.API,
                            action = "thirdLogin/registerByThirdParty/failed",
                            content = "unexpected responseAction in registerByThirdParty"
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds the account from the response and the local sign-in details. If toAccount returns
     * null, it reports an other-login end failure with code -10000 and invokes Failure. Otherwise
     * it stores the account as current and in the sign-in history, then invokes Success.
     */
    internal fun handleRegisterByThirdPartyEntity(
        entity: RegisterByThirdPartyEntity,
        loginType: LoginType,
        thirdPartyToken: String,
        thirdPartySignInTime: Long,
        callback: (RegisterByThirdPartyAction) -> Unit
    ) {
        val account = entity.toAccount(loginType, thirdPartyToken, thirdPartySignInTime)

        if (account == null) {
            ReportUtils.reportOtherLoginEndFailure(
                OtherLoginInEvent.fromLoginType(loginType),
                -10000
            )
            callback.invoke(
                RegisterByThirdPartyAction.Failure(
                    AccountNetUnExpectedException(
                        message = "account is null in ${this::class.java.simpleName}"
                    )
                )
            )
            return
        }
        // Stored before the callback runs, so code reacting to Success already finds this account
        // as current.
        AccountManager.updateCurrentAccountAndSignInHistory(account)
        callback.invoke(RegisterByThirdPartyAction.Success(account))
    }

    /**
     * Binds the ticket's third-party identity to the account already signed in. The request is
     * authenticated by that account's sToken, sent as a Cookie header.
     */
    fun bindThirdPartyBySToken(
        loginType: LoginType,
        actionTicket: String,
        thirdPartyToken: String,
        thirdPartySignInTime: Long,
        callback: (BindThirdPartyBySTokenAction) -> Unit
    ) {
        val service = HttpUtils.create(PassportApi::class.java, TorvoVexInfo.apiUrl)

        if (service == null) {
            LogUtils.e(
                logTag = Module.API,
                action = "thirdLogin/bindThirdPartyBySToken/failed",
                content = "service is null in bindThirdPartyBySToken"
            )
            callback.invoke(
                BindThirdPartyBySTokenAction.Failure(
                    AccountSystemException(
                        message = "sign in api service is null",
                        code = -20002
                    )
                )
            )
            return
        }

        val currentAccount = AccountManager.getCurrentAccount()
        val sToken = currentAccount?.sToken

        // Nothing is sent unless a current account exists, passes isValid, and holds an sToken.
        // The warning is logged after the callback, under the getBySToken action tag.
        if (currentAccount == null || !currentAccount.isValid() || sToken == null) {
            callback.invoke(
                BindThirdPartyBySTokenAction.Failure(
                    AccountNetUnExpectedException(
                        message = "currentAccount is null or invalid in bindThirdPartyBySToken"
                    )
                )
            )

            LogUtils.w(
                logTag = Module.API,
                action = "token/getBySToken/failed",
                content = "stoken is not valid, getBySToken failure"
            )
            return
        }

        // v2 stokens are paired with the mid, older ones with the account id
        val cookieValue =
            if (sToken.isV2()) "stoken=${sToken.tokenStr};mid=${currentAccount.mid}" else "stoken=${sToken.tokenStr};stuid=${currentAccount.aid}"

        // For example, a v2 token "abc" with mid "m1" gives "stoken=abc;mid=m1", while an older
        // token "abc" with aid "7" gives "stoken=abc;stuid=7".
        val cookieHeader = mapOf("Cookie" to cookieValue)

        // Only this request passes a cookie header into createHeaders; the other two send the
        // default headers.
        val header = RequestUtils.createHeaders(
            cookieHeader = cookieHeader
        )
        val params: Map<String, Any?> = hashMapOf(
            "action_ticket" to actionTicket
        )

        val call = service.bindThirdPartyBySToken(
            header,
            RequestUtils.createSign(params),
            RequestUtils.createBody(params)
        )

        call.dispatchDefault().let { responseActionFlow ->
            responseActionFlow.handleResponse {
                when (it) {
                    is ResponseAction.GetEntitySuccess -> {
                        handleBindThirdPartyBySTokenEntity(
                            it.entity,
                            loginType,
                            thirdPartyToken,
                            thirdPartySignInTime,
                            callback
                        )
                    }

                    is ResponseAction.Failure -> {
                        callback.invoke(
                            BindThirdPartyBySTokenAction.Failure(
                                it.exception
                            )
                        )
                    }

                    is ResponseAction.ActionTicketInvalid -> {
                        // ActionTicketInvalid becomes an AccountApiException with code -20352. It
                        // keeps the server's displayableMsg and also puts that text into the
                        // message.
                        callback.invoke(
                            BindThirdPartyBySTokenAction.Failure(
                                AccountApiException(
                                    message = "-3003 bind thirdPartyBySToken ${it.displayableMsg}",
                                    displayableMsg = it.displayableMsg,
                                    code = -20352
                                )
                            )
                        )
                    }

                    else -> {
                        callback.invoke(
                            BindThirdPartyBySTokenAction.Failure(
                                AccountNetUnExpectedException(
                                    message = "unexpected responseAction in bindThirdPartyBySToken"
                                )
                            )
                        )

                        LogUtils.e(
                            logTag = Module.API,
                            action = "thirdLogin/bindThirdPartyBySToken/failed",
                            content = "unexpected responseAction in bindThirdPartyBySToken"
                        )
                    }
                }
            }
        }
    }

    /**
     * Mirrors handleRegisterByThirdPartyEntity for the bind response. It uses the same -10000
     * failure report when toAccount returns null, and stores the account before reporting Success.
     */
    internal fun handleBindThirdPartyBySTokenEntity(
        entity: BindThirdPartyBySTokenEntity,
        loginType: LoginType,
        thirdPartyToken: String,
        thirdPartySignInTime: Long,
        callback: (BindThirdPartyBySTokenAction) -> Unit
    ) {
        val account = entity.toAccount(loginType, thirdPartyToken, thirdPartySignInTime)

        if (account == null) {
            ReportUtils.reportOtherLoginEndFailure(
                OtherLoginInEvent.fromLoginType(loginType),
                -10000
            )
            callback.invoke(
                BindThirdPartyBySTokenAction.Failure(
                    AccountNetUnExpectedException(
                        message = "account is null in ${this::class.java.simpleName}"
                    )
                )
            )
            return
        }
        // Updating the current account and history first means the bound account is saved before
        // the caller is told of Success.
        AccountManager.updateCurrentAccountAndSignInHistory(account)
        callback.invoke(BindThirdPartyBySTokenAction.Success(account))
    }
}
