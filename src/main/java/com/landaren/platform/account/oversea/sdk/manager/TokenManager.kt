/*
 * Checks, refreshes and exchanges the signed-in account's tokens against remote token, verifier
 * and passport services, then reports each result to a caller-supplied callback or lambda. Most
 * public entry points read AccountManager.currentAccount (or a sign-in history entry) and stop
 * early with an AccountSystemException if the account, its SToken or the service proxy from
 * HttpUtils.create is missing. Request bodies go through RequestUtils.createSign and createBody on
 * the same parameter map, so the signature and body come from the same values. Responses come back
 * either through subscribeNext, where the code checks isSuccess itself, or through handleResponse,
 * whose ResponseAction branches also cover token invalidation, real-name checks and age gating.
 * Successful verifications write the refreshed Account back into AccountManager, so later calls
 * see the new tokens.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.data.remote.api.PassportApi
import com.landaren.platform.account.oversea.sdk.data.remote.api.TokenApiService
import com.landaren.platform.account.oversea.sdk.data.remote.api.VerifierApi
import com.landaren.platform.account.oversea.sdk.data.remote.api.getPassportTokenService
import com.landaren.platform.account.oversea.sdk.data.remote.entity.GetCrossTokenUrlBySTokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.thirdparty.toAccount
import com.landaren.platform.account.oversea.sdk.data.remote.entity.token.GetByOldTokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.token.VerifySTokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.token.toAccount
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetUnExpectedException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.domain.model.toAccountNetException
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.subscribeNext
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.ExchangeTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.GetActionTicketBySTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IGetActionTicketInfoCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IGetCrossTokenUrlCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartyBindBySTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenAction
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenCallback
import com.landaren.platform.utilities.AESUtils
import java.util.concurrent.TimeUnit

/**
 * Token management
 *
 * Handles user token verification and exchange operations
 */
object TokenManager {

    /**
     * Log tag passed to the LogUtils calls that take a tag argument in this object.
     */
    private const val TAG: String = "TokenManager"

    /**
     * Public name of the cross-login call; its value matches the function name passed as a literal
     * to getPassportTokenService in getCrossTokenUrlBySToken.
     */
    const val CROSS_LOGIN_FUNC = "getCrossTokenUrlBySToken"

    /**
     * Exchanges the current account's SToken for other token types.
     *
     * @param dstTokenTypes A list of the target token types expected to be returned in the response.
     * @param callback Optional callback for the result
     */
    @JvmStatic
    fun getBySToken(dstTokenTypes: List<Int>, callback: ExchangeTokenCallback? = null) {
        // Reads the shared current account once, so the checks below and the success handler all
        // work on the same snapshot even if AccountManager changes it while the request runs.
        val account: Account? = AccountManager.currentAccount

        val sToken = account?.sToken

        // The request needs a valid account and its SToken, because the SToken and the account's
        // mid and aid build the cookie header; if any of them is missing, the caller gets a
        // failure before any network work starts.
        if (account == null || !account.isValid() || sToken == null) {
            callback?.onFailure(AccountSystemException(-20008, "Account is not valid, check if user signed in"))

            // Logged after the callback has run, so logging cannot hold back the failure report.
            LogUtils.w(
                "stoken is not valid, getBySToken failure",
                checkPoint = "token/getBySToken/failed",
                module = Module.API
            )
            return
        }

        // HttpUtils.create may return null; in that case the callback gets a failure and no
        // request is sent.
        val api: TokenApiService = HttpUtils.create(TokenApiService::class.java, TorvoVexInfo.apiUrl) ?: kotlin.run {
            LogUtils.e("service is null in getBySToken", checkPoint = "torvoVexNonUI/service/null", module = Module.API)

            callback?.onFailure(AccountSystemException(-20002, "sign in api service is null"))

            return
        }

        // Authenticates this request through a cookie that carries the SToken, mid and aid, not
        // through body fields.
        val header = RequestUtils.createCookieHeader(sToken, account.mid, account.aid)

        // Target token types are the only body field; the same map feeds both the signature and
        // the body, so they describe identical data.
        val paramsMap = hashMapOf(
            "dst_token_types" to dstTokenTypes
        )

        val sign = RequestUtils.createSign(paramsMap)
        val body = RequestUtils.createBody(paramsMap)

        // dispatchDefault moves the call onto the shared scheduler, and subscribeNext sends a
        // server-side failure to onNext and a transport or parsing error to onError.
        api.getBySToken(headers = RequestUtils.createHeaders(cookieHeader = header), sign = sign, body = body)
            .dispatchDefault()
            .subscribeNext(
                onNext = { responseData ->
                    if (!responseData.isSuccess()) {
                        // A non-success retCode is passed through unchanged inside
                        // AccountApiException, together with the server message, so the caller can
                        // branch on the exact code.
                        callback?.onFailure(AccountApiException(responseData.retCode, "getBySToken", responseData.message))
                        return@subscribeNext
                    }

                    val tokenResponseEntity = responseData.data

                    val result: Account? = tokenResponseEntity?.toAccount(account.loginType, sToken, account.thirdPartyToken, account.thirdPartySignInTime)

                    if (result == null) {
                        // A successful envelope with no data, or with data that toAccount cannot
                        // turn into an Account, is reported as a failure rather than as a success
                        // with no account.
                        callback?.onFailure(AccountSystemException(-20003, "Data is null in getBySToken"))
                        // Only the current account is replaced here; unlike verifySToken, this
                        // path leaves the sign-in history alone.
                        return@subscribeNext
                    }

                    // Update current account
                    AccountManager.updateCurrentAccount(result)

                    callback?.onSuccess(result)
                },
                onError = { error ->
                    callback?.onFailure(error.toAccountNetException())
                }
            )
    }

    /**
     * Verify current login tokens
     * @param callback Callback for token verification results
     */
    @JvmStatic
    fun autoSignInVerify(callback: (VerifyTokenAction) -> Unit) {
        // Verifies whatever account is signed in right now; with no current account, the failure
        // is reported synchronously through the same callback.
        val curAccount = AccountManager.currentAccount

        if (curAccount != null) {
            // Delegates so that SToken accounts and game-token-only accounts share one selection
            // rule.
            sTokenOrGameTokenVerify(curAccount, callback)
        } else {
            callback(
                VerifyTokenAction.Failure(
                    AccountSystemException(
                        -20008,
                        "Account is not valid, check if user signed in"
                    )
                )
            )
        }
    }

    /**
     * Verify tokens for a specific account
     * @param aid Account ID to verify
     * @param callback Callback for token verification results
     */
    @JvmStatic
    fun accountListSignInVerify(
        aid: String,
        callback: (VerifyTokenAction) -> Unit,
    ) {
        // Looks the account up in the sign-in history by aid and takes the first match, so it can
        // verify an account that is not the current one; if no aid matches, the caller gets a
        // failure.
        val account = AccountManager.getSignInHistory().data.firstOrNull { it.account.aid == aid }?.account
        if (account != null) {
            sTokenOrGameTokenVerify(account, callback)
        } else {
            callback(
                VerifyTokenAction.Failure(
                    AccountSystemException(
                        -20008,
                        "Account is not valid, check if user signed in"
                    )
                )
            )
        }
    }

    /**
     * Verifies the account's SToken with the server and maps each server outcome to a
     * VerifyTokenAction. realNameParam and ageTicketParam are sent as extra headers and are only
     * filled in when a prompt's retry lambda calls this method again.
     */
    @JvmStatic
    fun verifySToken(
        currentAccount: Account,
        realNameParam: String? = null,
        ageTicketParam: String? = null,
        callback: (VerifyTokenAction) -> Unit
    ) {
        // The service lookup runs before the SToken check, so a missing service is reported even
        // for an account without an SToken.
        val api: TokenApiService = HttpUtils.create(TokenApiService::class.java, TorvoVexInfo.apiUrl) ?: kotlin.run {
            LogUtils.e("service is null in verifySToken", checkPoint = "torvoVexNonUI/service/null", module = Module.API)

            callback(VerifyTokenAction.Failure(AccountSystemException(-20002, "sign in api service is null")))

            return
        }
        // The SToken is checked here even though sTokenOrGameTokenVerify has already checked it,
        // because this method is public and can be called with any Account.
        val stoken = currentAccount.sToken ?: kotlin.run {
            callback(
                VerifyTokenAction.Failure(
                    AccountSystemException(
                        -20008,
                        "Account is not valid, check if user signed in"
                    )
                )
            )

            return
        }
        // Builds the standard cookie header first so the code below can reuse its Cookie value.
        val header = RequestUtils.createCookieHeader(stoken, currentAccount.mid, currentAccount.aid)
        // Only the Cookie entry is kept, with the aid appended as stuid; for example, a Cookie of
        // "stoken=abc;mid=m1" and aid "42" becomes "stoken=abc;mid=m1;stuid=42", and a null aid
        // leaves "stuid=" with an empty value. Any other keys returned by createCookieHeader are
        // dropped.
        val finalHeader = mapOf("Cookie" to "${header["Cookie"]};stuid=${currentAccount.aid ?: ""}")
        // handleResponse sorts the reply into ResponseAction cases, so this method matches
        // outcomes by type instead of checking retCode itself.
        api.verifySToken(
            headers = RequestUtils.createHeaders(
                userVietnamRealName = realNameParam,
                userAgeTicket = ageTicketParam,
                cookieHeader = finalHeader
            )
        )
            .dispatchDefault()
            .handleResponse { responseAction ->
                when (responseAction) {
                    is ResponseAction.GetEntitySuccess -> {
                        val entity: VerifySTokenEntity = responseAction.entity

                        // Passes the existing account into the conversion together with its login
                        // type and third-party sign-in data, so the refreshed Account keeps these
                        // values.
                        val result = entity.toAccount(currentAccount, currentAccount.loginType, currentAccount.thirdPartyToken, currentAccount.thirdPartySignInTime)
                        if (result == null) {
                            // The message uses the runtime simple class name of this object.
                            callback(VerifyTokenAction.Failure(AccountNetUnExpectedException(message = "account is null in ${this@TokenManager.javaClass.simpleName}")))
                            return@handleResponse
                        }

                        // Writes the refreshed account to both the current-account slot and the
                        // sign-in history before the callback, so the caller sees the updated
                        // state as soon as it is notified.
                        AccountManager.updateCurrentAccountAndSignInHistory(result)

                        callback(VerifyTokenAction.Success(account = result))
                    }
                    is ResponseAction.Failure -> {
                        // Logs the failure's display message; the exception itself goes to the
                        // callback unchanged.
                        LogUtils.i("appLoginByPassword, onFailureResponse, retCode: ${responseAction.exception.displayMsg}", tag = TAG, checkPoint = "torvoVexNonUI/tokenVerify/SToken", module = Module.API)

                        callback(VerifyTokenAction.Failure(exception = responseAction.exception))
                    }
                    is ResponseAction.TokenInvalid -> {
                        // A rejected token removes the account from history and clears the current
                        // account before the callback runs, so a retry from the sign-in list
                        // cannot pick up the dead token again.
                        AccountManager.removeSignInHistoryByAccount(currentAccount)
                        AccountManager.clearCurrentAccount()

                        callback(VerifyTokenAction.TokenInvalid())
                    }
                    is ResponseAction.NeedVietnamRealName -> {
                        // The server supplies the real-name parameters; the retry lambda resends
                        // them as the realNameParam header.
                        val extraParams = responseAction.realNameParams

                        // The caller decides when to retry by invoking the lambda, which runs
                        // verifySToken again with the same account and callback.
                        callback(VerifyTokenAction.NeedVietnamRealName(extraParams) {
                            verifySToken(currentAccount, extraParams, callback = callback)
                        })
                    }
                    is ResponseAction.NeedAgeVerifyBan -> {
                        // The blocked account is handed to AgeGateManager; unlike the
                        // NeedAgeVerify and TokenInvalid branches, the current account is not
                        // cleared here.
                        AgeGateManager.onAgeGateBlocked(account = currentAccount)

                        callback(VerifyTokenAction.NeedAgeVerifyBan(displayableMsg = responseAction.displayableMsg))
                    }
                    is ResponseAction.NeedAgeVerify -> {
                        // remove current account
                        AccountManager.clearCurrentAccount()

                        // The current account is cleared before the age-gate payload and time are
                        // handed over; the retry lambda verifies the same Account again without
                        // real-name or age-ticket headers.
                        callback(VerifyTokenAction.NeedAgeVerify(responseAction.ageGatePayload, responseAction.ageGateTime) {
                            verifySToken(currentAccount, callback = callback)
                        })
                    }
                    else -> {
                        // Catches any ResponseAction not matched above, so the callback always
                        // gets exactly one answer.
                        LogUtils.e("responseAction is unexpected in verifySToken", checkPoint = "torvoVexNonUI/tokenVerify/SToken", module = Module.API)

                        callback(VerifyTokenAction.Failure(AccountNetUnExpectedException(message = "Unexpected response action in verifySToken")))
                    }
                }
            }
    }

    /**
     * Verify CookieToken validity
     * @param cToken CookieToken for verification
     * @param account Account to verify
     * @param callback Callback for verification result
     */
    @JvmStatic
    fun verifyCookieToken(cToken: Token.CToken, account: Account, callback: VerifyTokenCallback? = null) {
        // Checks a CookieToken for the given account; only the callback hears the result, and no
        // account state is changed.
        val api: TokenApiService = HttpUtils.create(TokenApiService::class.java, TorvoVexInfo.apiUrl) ?: kotlin.run {
            LogUtils.e("service is null in verifySToken", checkPoint = "torvoVexNonUI/service/null", module = Module.API)

            // Every callback call passes the checked token back as well, so a caller checking
            // several tokens with one callback can tell the results apart.
            callback?.onFailure(cToken, AccountSystemException(-20002, "sign in api service is null"))

            return
        }

        // The CookieToken itself goes into the cookie header along with the account's mid and aid.
        val header = RequestUtils.createCookieHeader(cToken, account.mid, account.aid)

        api.verifyCookieToken(headers = RequestUtils.createHeaders(cookieHeader = header))
            .dispatchDefault()
            .subscribeNext(
                onNext = {
                    if (!it.isSuccess()) {
                        // The callback runs before the log line, so the logging step cannot hold
                        // back the result.
                        callback?.onFailure(cToken, AccountApiException(it.retCode, "verifyCookieToken", it.message))
                        LogUtils.i(
                            "verifyCookieToken failed: code=${it.retCode}, msg=${it.message}",
                            checkPoint = "token/verifyCToken/failed",
                            module = Module.API
                        )
                        return@subscribeNext
                    }

                    callback?.onSuccess(cToken)

                    LogUtils.i("verifyCookieToken success", checkPoint = "token/verifyCToken/success", module = Module.API)
                },
                onError = { error ->
                    callback?.onFailure(cToken, error.toAccountNetException())

                    LogUtils.e("verifyCookieToken exception", error, checkPoint = "torvoVexNonUI/tokenVerify/CToken", module = Module.API)
                }
            )
    }

    /**
     * Verify LToken validity
     * @param lToken LToken for verification
     * @param account Account to verify
     * @param callback Callback for verification result
     */
    @JvmStatic
    fun verifyLToken(lToken: Token.LToken, account: Account, callback: VerifyTokenCallback? = null) {
        // Same flow as verifyCookieToken, but for an LToken sent to the LToken endpoint; the
        // account is not updated on success.
        val api: TokenApiService = HttpUtils.create(TokenApiService::class.java, TorvoVexInfo.apiUrl) ?: kotlin.run {
            LogUtils.e("service is null in verifyLToken", checkPoint = "torvoVexNonUI/service/null", module = Module.API)

            callback?.onFailure(lToken, AccountSystemException(-20002, "sign in api service is null"))

            return
        }

        // Builds the cookie header from the LToken plus the account's mid and aid.
        val header = RequestUtils.createCookieHeader(lToken, account.mid, account.aid)

        api.verifyLToken(headers = RequestUtils.createHeaders(cookieHeader = header))
            .dispatchDefault()
            .subscribeNext(
                onNext = {
                    if (!it.isSuccess()) {
                        // A non-success retCode is reported together with the lToken, so the
                        // caller can tell which token failed.
                        callback?.onFailure(lToken, AccountApiException(it.retCode, "verifyLToken", it.message))
                        LogUtils.i(
                            "verifyLToken failed: code=${it.retCode}, msg=${it.message}",
                            checkPoint = "token/verifyLToken/failed",
                            module = Module.API
                        )
                        return@subscribeNext
                    }

                    callback?.onSuccess(lToken)

                    LogUtils.i("verifyLToken success", checkPoint = "token/verifyLToken/success", module = Module.API)
                },
                onError = { error ->
                    callback?.onFailure(lToken, error.toAccountNetException())

                    LogUtils.e("verifyLToken exception", error, checkPoint = "torvoVexNonUI/tokenVerify/LToken", module = Module.API)
                }
            )
    }

    /**
     * Get Third Party Bound Email by Internal Action Ticket
     * @param callback Callback for result
     */
    @JvmStatic
    fun getActionTicketInfo(callback: IGetActionTicketInfoCallback?) {
        // The in-memory extension fields take priority; the stored bindThirdPartyActionTicket is
        // used only when memoryFields is null or holds no ticket. Either value may still be null
        // and is then sent as-is.
        val extensionActionTicket = AccountExtensionManager.memoryFields?.bindThirdPartyActionTicket
            ?: AccountExtensionManager.bindThirdPartyActionTicket
        // This call needs no signed-in account: the action ticket in the body identifies the
        // operation.
        val verifierApi = HttpUtils.create(VerifierApi::class.java, TorvoVexInfo.apiUrl) ?: kotlin.run {
            LogUtils.e("service is null in getActionTicketInfo", checkPoint = "token/getActionTicketInfo/failed", module = Module.API)

            callback?.onFailure(AccountSystemException(-20002, "sign in api service is null"))

            return
        }

        // Default headers only, with no cookie, since the ticket stands in for a session.
        val headers = RequestUtils.createHeaders()

        // The action type is fixed to bind_thirdparty, so this method only asks about tickets
        // issued for binding a third-party account.
        val params = hashMapOf("action_type" to "bind_thirdparty", "action_ticket" to extensionActionTicket)
        val sign = RequestUtils.createSign(params)
        val body = RequestUtils.createBody(params)
        // This endpoint emits a wrapper whose body() can be null, so the envelope is read from it
        // before isSuccess is checked.
        verifierApi.getActionTicketInfo(headers = headers, sign = sign, body = body)
            .dispatchDefault()
            .subscribeNext(
                onNext = {
                    val responseData = it.body() ?: run {
                        // A missing body is reported separately from a server failure, as an
                        // unexpected network result.
                        callback?.onFailure(AccountNetUnExpectedException(message = "response body is null in getActionTicketInfo"))
                        return@subscribeNext
                    }

                    if (responseData.isSuccess()) {
                        // Both the bound flag and the email sit under bindThirdPartyExt; a missing
                        // data object or missing extension leaves them null.
                        val thirdPartyBounded: Boolean? = responseData.data?.bindThirdPartyExt?.thirdPartyEmailBounded
                        val thirdPartyEmail: String? = responseData.data?.bindThirdPartyExt?.thirdPartyEmail

                        // A success envelope counts only when both values are present; for
                        // example, bound=true with no email is reported as a failure carrying the
                        // success retCode.
                        if (thirdPartyBounded == null || thirdPartyEmail == null) {
                            callback?.onFailure(
                                AccountApiException(
                                    responseData.retCode,
                                    displayMsg = "get action ticket info failed, thirdPartyBounded=$thirdPartyBounded, thirdPartyEmail=$thirdPartyEmail",
                                    serverMsg = responseData.message
                                )
                            )

                            LogUtils.i("getActionTicketInfo failed: thirdPartyBounded=$thirdPartyBounded, thirdPartyEmail=$thirdPartyEmail", checkPoint = "token/getActionTicketInfo/failed", module = Module.API)
                            return@subscribeNext
                        }

                        // The callback receives non-null values, which the check above has
                        // guaranteed.
                        callback?.onSuccess(thirdPartyBounded, thirdPartyEmail)
                    } else {
                        // A server failure is logged first and then turned into an
                        // AccountApiException carrying the retCode and the server message.
                        LogUtils.i("getActionTicketInfo failed: code=${responseData.retCode}, msg=${responseData.message}", checkPoint = "token/getActionTicketInfo/failed", module = Module.API)

                        callback?.onFailure(
                            AccountApiException(
                                responseData.retCode,
                                displayMsg = "get action ticket info failed, code=${responseData.retCode}, msg=${responseData.message}",
                                serverMsg = responseData.message
                            )
                        )
                    }
                },
                onError = {
                    callback?.onFailure(it.toAccountNetException())
                },
            )
    }

    /**
     * Asks for an action ticket of the given type for the current account; the SToken and IDs go
     * into the request body, not a cookie.
     */
    @JvmStatic
    fun getActionTicket(
        actionType: String,
        callback: GetActionTicketBySTokenCallback? = null,
    ) {
        val account = AccountManager.currentAccount
        val sToken = account?.sToken
        // Requires a valid current account with an SToken; otherwise the callback gets a failure
        // and no request is sent.
        if (account?.isValid() == true && sToken != null) {
            // A non-numeric aid becomes null through toLongOrNull, so the uid field is sent as
            // null rather than the call failing locally.
            getActionTicketBySToken(
                actionType = actionType,
                aid = account.aid?.toLongOrNull(),
                sTokenStr = sToken.tokenStr,
                mid = account.mid,
                callback = callback,
            )
        } else {
            callback?.onFailure(
                AccountSystemException(
                    -20008,
                    "Account is not valid, check if user signed in"
                )
            )
        }
    }

    /**
     * Bind ThirdParty by SToken
     * @param thirdPartyType Third party type
     * @param thirdPartyToken Third party token
     * @param callback Callback for result
     */
    @Deprecated("Use ThirdPartySignInManager.bindThirdPartyBySToken instead")
    @JvmStatic
    fun bindThirdPartyBySToken(
        thirdPartyType: ThirdPartyType,
        thirdPartyToken: String,
        callback: IThirdPartyBindBySTokenCallback? = null,
    ) {
        // The third-party type code is read up front because the success handler needs it to build
        // the account.
        val type = thirdPartyType.typeCode
        // The passport service is looked up before the account check, so a missing service is
        // reported even when nobody is signed in.
        val passportApi = HttpUtils.create(PassportApi::class.java, TorvoVexInfo.apiUrl) ?: kotlin.run {
            LogUtils.e("service is null in getActionTicketInfo", checkPoint = "token/getActionTicketInfo/failed", module = Module.API)

            callback?.onFailure(AccountSystemException(-20002, "sign in api service is null"))

            return
        }

        // Same ticket source rule as getActionTicketInfo: memory first, then the stored value.
        val extensionActionTicket = AccountExtensionManager.memoryFields?.bindThirdPartyActionTicket
            ?: AccountExtensionManager.bindThirdPartyActionTicket

        val account = AccountManager.currentAccount
        val stoken = account?.sToken
        // Both a valid current account and an SToken are required; the binding is tied to the
        // session through the SToken cookie.
        if (account?.isValid() != true || stoken == null) {
            callback?.onFailure(
                AccountSystemException(
                    -20008,
                    "Account is not valid, check if user signed in"
                )
            )

            LogUtils.w(
                "stoken is not valid, getBySToken failure",
                checkPoint = "token/getBySToken/failed",
                module = Module.API
            )
            return
        }

        // The cookie depends on the SToken format: a v2 token is paired with mid, any other with
        // stuid set to the aid; for example, token "abc", mid "m1", aid "42" gives
        // "stoken=abc;mid=m1" for v2 and "stoken=abc;stuid=42" otherwise.
        val stokenCookie = mapOf("Cookie" to if (stoken.isV2()) {
            "stoken=${stoken.tokenStr};mid=${account.mid}"
        } else {
            "stoken=${stoken.tokenStr};stuid=${account.aid}"
        })

        val headers = RequestUtils.createHeaders(cookieHeader = stokenCookie)
        // The action ticket is the only body field; the third-party token itself is never sent and
        // is used only when building the resulting account.
        val params = hashMapOf("action_ticket" to extensionActionTicket)
        val sign = RequestUtils.createSign(params)
        val body = RequestUtils.createBody(params)
        // Like getActionTicketInfo, this endpoint returns a wrapper whose body must be unwrapped
        // before the envelope can be checked.
        passportApi.bindThirdPartyBySToken(headers = headers, sign = sign, body = body)
            .dispatchDefault()
            .subscribeNext(
                onNext = {
                    val responseData = it.body() ?: run {
                        callback?.onFailure(AccountNetUnExpectedException(message = "response body is null in bindThirdPartyBySToken"))
                        return@subscribeNext
                    }

                    if (responseData.isSuccess()) {
                        val entity = responseData.data

                        // Builds the account from the response, the third-party type code and the
                        // third-party token passed in by the caller.
                        val accountInfo = entity?.toAccount(type, thirdPartyToken)

                        // Success data that cannot be turned into an Account is reported as a
                        // failure, so onSuccess never gets a null account.
                        if (accountInfo == null) {
                            callback?.onFailure(
                                AccountSystemException(
                                    -20003,
                                    "Data is null in bindThirdPartyBySToken"
                                )
                            )
                            return@subscribeNext
                        }

                        // Update login history
                        AccountManager.updateCurrentAccountAndSignInHistory(accountInfo)

                        // The callback gets the same account just written to the current slot and
                        // the history.
                        callback?.onSuccess(accountInfo)
                    } else {
                        // Failures here are logged at debug level, unlike the info-level logs in
                        // the other methods of this object.
                        LogUtils.d("bindThirdPartyBySToken failed: code=${responseData.retCode}, msg=${responseData.message}", checkPoint = "token/bindThirdPartyBySToken/failed", module = Module.API)

                        callback?.onFailure(
                            AccountApiException(
                                responseData.retCode,
                                displayMsg = "bindThirdPartyBySToken failed, code=${responseData.retCode}, msg=${responseData.message}",
                                serverMsg = responseData.message
                            )
                        )
                    }
                },
                onError = {
                    callback?.onFailure(it.toAccountNetException())
                },
            )
    }

    /**
     * Create Third Party Authentication Ticket by SToken
     * @param sourcePackageName Source package name
     * @param authorizeKey Authorize key
     * @param onSuccess Success callback with auth ticket, email, account and nickname
     * @param onFailure Failure callback with AccountException
     * @param onTokenInvalid Callback for token invalid scenario
     */
    @JvmStatic
    fun createAuthTicketBySToken(
        sourcePackageName: String,
        authorizeKey: String,

        onSuccess: (authTicket: String, email: String?, account: String?, nickname: String?) -> Unit,
        onFailure: (AccountException) -> Unit,
        onTokenInvalid: () -> Unit
    ) {
        // The account is checked before the service lookup here, the reverse of
        // bindThirdPartyBySToken, so an invalid account is reported first.
        val account = AccountManager.currentAccount
        val stoken = account?.sToken
        if (account?.isValid() != true || stoken == null) {
            // The debug log includes the account, the token and the result of isValid, to show
            // which of the three conditions failed.
            LogUtils.d(
                "stoken is not valid, currentAccount=$account, sToken=$stoken, currentAccount.isValid=${account?.isValid()}",
                tag = TAG,
                checkPoint = "token/createAuthTicketBySToken/failed",
                module = Module.API
            )

            onFailure(
                AccountSystemException(
                    -20008,
                    "Account is not valid, check if user signed in"
                )
            )

            return
        }

        // Failures use the onFailure lambda directly instead of a callback interface.
        val verifierApi = HttpUtils.create(VerifierApi::class.java, TorvoVexInfo.apiUrl) ?: kotlin.run {
            LogUtils.e("service is null in getActionTicketInfo", checkPoint = "token/getActionTicketInfo/failed", module = Module.API)

            onFailure(AccountSystemException(-20002, "sign in api service is null"))

            return
        }

        // Same v2-or-legacy cookie rule as in bindThirdPartyBySToken.
        val stokenCookie = mapOf("Cookie" to if (stoken.isV2()) {
            "stoken=${stoken.tokenStr};mid=${account.mid}"
        } else {
            "stoken=${stoken.tokenStr};stuid=${account.aid}"
        })

        val headers = RequestUtils.createHeaders(cookieHeader = stokenCookie)
        // The authorize key and the requesting package name are the signed body fields; the server
        // ties the ticket to them.
        val params = hashMapOf("authorize_key" to authorizeKey, "package_name" to sourcePackageName)
        val sign = RequestUtils.createSign(params)
        val body = RequestUtils.createBody(params)
        // handleResponse is used here so that token invalidation gets its own onTokenInvalid path.
        verifierApi.createAuthTicketBySToken(headers = headers, sign = sign, body = body)
            .dispatchDefault()
            .handleResponse { responseAction ->
                when (responseAction) {
                    is ResponseAction.GetEntitySuccess -> {
                        // User info may be absent, in which case email, account name and nickname
                        // all reach onSuccess as null.
                        val userInfo = responseAction.entity.userInfoEntity

                        val email = userInfo?.email
                        val accountStr = userInfo?.accountName
                        // The nickname comes from the first linked entry only; with no links it is
                        // null.
                        val nickname = userInfo?.links?.firstOrNull()?.nickname

                        // The raw auth ticket is passed through AESUtils.encrypt before any caller
                        // sees it; onSuccess receives only the encrypted string.
                        val encryptedAuthTicket = AESUtils.encrypt(responseAction.entity.authTicket)
                        onSuccess(encryptedAuthTicket, email, accountStr, nickname)
                    }

                    is ResponseAction.Failure -> {
                        onFailure(responseAction.exception)
                    }

                    is ResponseAction.TokenInvalid -> {
                        // Only the lambda runs here; unlike verifySToken, this branch does not
                        // clear the current account or the sign-in history.
                        onTokenInvalid()
                    }

                    else -> {
                        // Real-name and age-gate outcomes land here too, since this method has no
                        // branches for them.
                        onFailure(AccountNetUnExpectedException(message = "unexpected responseAction in getActionTicketInfo"))

                        LogUtils.e("unexpected responseAction in getActionTicketInfo", checkPoint = "token/getActionTicketInfo/failed", module = Module.API)
                    }
                }
            }
    }

    //region Private Helper Functions

    /**
     * Verify and process account tokens
     * @param account Account to verify
     * @param callback Callback for verification result
     */
    private fun sTokenOrGameTokenVerify(account: Account, callback: (VerifyTokenAction) -> Unit) {
        // Picks the verification path: an SToken always wins, and the game token is used only when
        // there is no SToken.
        val stoken = account.sToken
        val gameToken = account.gameToken
        // The game-token request needs a numeric aid; for example, aid "123" gives 123L, while
        // "abc" or null gives null and sends the account to the failure branch.
        val uid = account.aid?.toLongOrNull()

        when {
            stoken != null -> verifySToken(account, callback = callback)
            // Requests the fixed token type list [1] in exchange for the game token.
            gameToken != null && uid != null -> getByGameToken(
                account = account,
                gameToken = gameToken,
                aid = uid,
                dstTokenTypes = listOf(1),
                callback = callback,
            )
            else -> {
                // Neither token is usable, or the game token exists but the aid is not numeric;
                // this is reported as an invalid account.
                LogUtils.e("sToken and gameToken are null in sTokenOrGameTokenVerify", checkPoint = "torvoVexNonUI/tokenVerify/SToken", module = Module.API)
                callback(VerifyTokenAction.Failure(AccountSystemException(-20008, "Account is not valid, check if user signed in")))
            }
        }
    }

    /**
     * Get tokens using GameToken
     * @param account Account to get tokens for
     * @param gameToken GameToken value
     * @param aid Account ID
     * @param dstTokenTypes Desired token types to retrieve
     * @param userVietnamRealName Real name parameters to send with the request
     * @param callback Callback for token retrieval result
     */
    private fun getByGameToken(
        account: Account,
        gameToken: String,
        aid: Long,
        dstTokenTypes: List<Int>,
        userVietnamRealName: String? = null,
        callback: (VerifyTokenAction) -> Unit
    ) {
        // Trades a game token and account ID for fresh tokens, and handles the server's
        // ResponseAction cases the same way verifySToken does.
        val api: TokenApiService = HttpUtils.create(TokenApiService::class.java, TorvoVexInfo.apiUrl) ?: kotlin.run {
            LogUtils.e("service is null in getByGameToken", checkPoint = "torvoVexNonUI/service/null", module = Module.API)

            callback(VerifyTokenAction.Failure(AccountSystemException(-20002, "sign in api service is null")))

            return
        }

        // The account ID and game token go in the signed body; unlike the SToken paths, no cookie
        // header is built.
        val requestParams = hashMapOf(
            "account_id" to aid,
            "game_token" to gameToken,
            "dst_token_types" to dstTokenTypes
        )

        val sign = RequestUtils.createSign(requestParams)
        val body = RequestUtils.createBody(requestParams)

        // userVietnamRealName is null on the first call and set only when the NeedVietnamRealName
        // retry calls this method again.
        api.getByGameToken(headers = RequestUtils.createHeaders(userVietnamRealName = userVietnamRealName), sign = sign, body = body)
            .dispatchDefault()
            .handleResponse { responseAction ->
                when (responseAction) {
                    is ResponseAction.GetEntitySuccess -> {
                        // Unlike verifySToken, the conversion does not get the old Account, only
                        // its login type and third-party data.
                        val entity: GetByOldTokenEntity = responseAction.entity

                        // Create new account with retrieved tokens
                        val result = entity.toAccount(account.loginType, thirdPartyToken = account.thirdPartyToken, thirdPartySignInTime = account.thirdPartySignInTime)

                        if (result == null) {
                            callback(VerifyTokenAction.Failure(AccountNetUnExpectedException(message = "account is null in ${this@TokenManager.javaClass.simpleName}")))
                            return@handleResponse
                        }

                        // Replaces both the current account and its history entry before reporting
                        // success.
                        AccountManager.updateCurrentAccountAndSignInHistory(result)

                        callback(VerifyTokenAction.Success(account = result))
                    }
                    is ResponseAction.Failure -> {
                        LogUtils.i("getByGameToken, onFailureResponse, retCode: ${responseAction.exception.displayMsg}", tag = TAG, checkPoint = "torvoVexNonUI/tokenVerify/gameToken", module = Module.API)
                        callback(VerifyTokenAction.Failure(exception = responseAction.exception))
                    }
                    is ResponseAction.TokenInvalid -> {
                        // An invalid game token removes the account from history and clears the
                        // current account before the callback.
                        AccountManager.removeSignInHistoryByAccount(account)
                        AccountManager.clearCurrentAccount()

                        callback(VerifyTokenAction.TokenInvalid())
                    }
                    is ResponseAction.NeedVietnamRealName -> {
                        val extraParams = responseAction.realNameParams

                        // The retry repeats the same request and adds the server's real-name
                        // parameters as a header.
                        callback(VerifyTokenAction.NeedVietnamRealName(extraParams) {
                            getByGameToken(account, gameToken, aid, dstTokenTypes, extraParams, callback)
                        })
                    }
                    is ResponseAction.NeedAgeVerifyBan -> {
                        // The block is recorded with AgeGateManager; the current account stays
                        // set.
                        AgeGateManager.onAgeGateBlocked(account = account)

                        callback(VerifyTokenAction.NeedAgeVerifyBan(displayableMsg = responseAction.displayableMsg))
                    }
                    is ResponseAction.NeedAgeVerify -> {
                        // remove current account
                        AccountManager.clearCurrentAccount()

                        // The current account has already been cleared when the retry runs, and
                        // the retry resends without the real-name header.
                        callback(VerifyTokenAction.NeedAgeVerify(responseAction.ageGatePayload, responseAction.ageGateTime) {
                            getByGameToken(account, gameToken, aid, dstTokenTypes, callback = callback)
                        })
                    }
                    else -> {
                        // Any other outcome is turned into a Failure, so the callback still gets
                        // an answer.
                        LogUtils.e("Unexpected response action in getByGameToken", checkPoint = "torvoVexNonUI/tokenVerify/gameToken", module = Module.API)
                        callback(VerifyTokenAction.Failure(exception = AccountNetUnExpectedException(message = "Unexpected response action in getByGameToken")))
                    }
                }
            }
    }

    /**
     * Get Action Ticket by SToken
     * @param actionType Action type string
     * @param aid Account ID
     * @param sTokenStr SToken string
     * @param mid Mid
     * @param callback Callback for result
     */
    @JvmStatic
    private fun getActionTicketBySToken(
        actionType: String,
        aid: Long?,
        sTokenStr: String,
        mid: String?,
        callback: GetActionTicketBySTokenCallback? = null,
    ) {
        // Fetches an action ticket by putting the raw SToken and IDs into the signed body.
        val api: TokenApiService = HttpUtils.create(TokenApiService::class.java, TorvoVexInfo.apiUrl) ?: kotlin.run {
            LogUtils.e("service is null in getActionTicketBySToken", checkPoint = "torvoVexNonUI/service/null", module = Module.API)

            callback?.onFailure(AccountSystemException(-20002, "sign in api service is null"))

            return
        }

        // Default headers carry no cookie; the body holds the credentials.
        val headers = RequestUtils.createHeaders()
        // aid and mid may be null and are put into the signed map as-is.
        val params = hashMapOf("uid" to aid, "stoken" to sTokenStr, "action_type" to actionType, "mid" to mid)
        // Builds the signature and body from the same map in one step through a Pair
        // destructuring.
        val (sign, body) = RequestUtils.createSign(params) to RequestUtils.createBody(params)

        api.getActionTicketBySToken(headers = headers, sign = sign, body = body)
            .dispatchDefault()
            .subscribeNext(
                onNext = {
                    if (!it.isSuccess()) {
                        // A non-success envelope keeps its retCode and server message.
                        callback?.onFailure(AccountApiException(it.retCode, "getActionTicketBySToken", it.message))
                        return@subscribeNext
                    }

                    val ticket = it.data?.ticket
                    val userInfo = it.data?.userInfo ?: emptyMap()

                    if (ticket.isNullOrEmpty()) {
                        // An empty string ticket counts as missing, the same as null.
                        callback?.onFailure(
                            AccountSystemException(
                                -20003,
                                "Data is null in getActionTicketBySToken"
                            )
                        )
                        return@subscribeNext
                    }

                    callback?.onSuccess(ticket, userInfo)
                },
                onError = {
                    callback?.onFailure(it.toAccountNetException())
                }
            )
    }

    /**
     * Check if URL is valid
     */
    private fun isValidUrl(destUrl: String, callback: IGetCrossTokenUrlCallback): Boolean {
         // Only an empty string is rejected; a blank string such as " " or a malformed URL passes
         // on to the server.
         if (destUrl.isEmpty()) {
            LogUtils.e(
                "Empty destination URL in getCrossTokenUrlBySToken.",
                checkPoint = "torvoVexNonUI/getCrossTokenUrlBySToken/isValidDestUrlForCrossToken",
                module = Module.API
            )

             // The failure goes to the callback here, so callers only need to return when this
             // method gives false.
             callback.onFailure(
                 AccountSystemException(
                     -20003,
                     "Empty destination URL in getCrossTokenUrlBySToken."
                 )
             )

            // false tells getCrossTokenUrlBySToken to stop, since the callback has already been
            // told.
            return false
        }

        // Any non-empty destination is accepted.
        return true
    }

    /**
     * Get and validate account
     */
    private fun getValidAccountForCrossToken(callback: IGetCrossTokenUrlCallback): Account? {
        // Only isValid is checked here; the SToken may still be null, and getCrossTokenParams
        // copes with that.
        val currentAccount = AccountManager.currentAccount
        // Returns the account when valid; otherwise it reports the failure and returns null, so
        // the caller can use ?: return.
        return if (currentAccount?.isValid() == true) {
            currentAccount
        } else {
            LogUtils.e(
                "Account is not valid, check if user signed in in getCrossTokenUrlBySToken",
                checkPoint = "torvoVexNonUI/getCrossTokenUrlBySToken/getValidAccountForCrossToken",
                module = Module.API
            )

            callback.onFailure(
                AccountSystemException(
                    -20008,
                    "Account is not valid, check if user signed in in getCrossTokenUrlBySToken"
                )
            )
            null
        }
    }

    /**
     * Create cross token request params
     */
    private fun getCrossTokenParams(account: Account, destUrl: String): HashMap<String, Any?> {
        // A missing SToken is sent as an empty string rather than null; mid and aid go in as they
        // are, including null.
        return hashMapOf(
            "mid" to account.mid,
            "aid" to account.aid,
            "stoken" to (account.sToken?.tokenStr ?: ""),
            "dest" to destUrl
        )
    }

    /**
     * Get cross token URL by SToken
     * @param destUrl Destination URL after cross login
     * @param callback Callback with result or error
     */
    fun getCrossTokenUrlBySToken(destUrl: String, callback: IGetCrossTokenUrlCallback) {
        // 1. Validate URL
        if (!isValidUrl(destUrl, callback)) {
            // The callback has already received the failure inside isValidUrl.
            return
        }

        // 2. Get and validate account
        val account = getValidAccountForCrossToken(callback) ?: return

        // 3. Get API service
        val tokenService = getPassportTokenService(callback, "getCrossTokenUrlBySToken") ?: return

        // 4. Create request params
        val paramsMap = getCrossTokenParams(account, destUrl)

        // The cookie is left out; the SToken goes in the signed body through getCrossTokenParams.
        val headers = RequestUtils.createHeaders()
        // Signature and body are built from the same parameter map so they match.
        val sign = RequestUtils.createSign(paramsMap)
        val body = RequestUtils.createBody(paramsMap)

        // 5. Send request with timeout
        tokenService.getCrossTokenUrlBySToken(
            headers = headers,
            sign = sign,
            body = body
        )
            .dispatchDefault()
            .timeout(5, TimeUnit.SECONDS)
            .handleResponse { responseAction ->
                when (responseAction) {
                    is ResponseAction.GetEntitySuccess -> {
                        // The entity is cast to the cross-token type; the URL is the only field
                        // read from it.
                        val entity = responseAction.entity as GetCrossTokenUrlBySTokenEntity
                        // A success with no URL is reported as an empty string, so onSuccess
                        // always gets a non-null value.
                        callback.onSuccess(entity.url ?: "")
                    }

                    is ResponseAction.Failure -> {
                        // A request stopped by the five-second timeout set above reaches the
                        // callback through handleResponse rather than hanging.
                        LogUtils.e("Request failed in getCrossTokenUrlBySToken due to: ${responseAction.exception.message}",
                            checkPoint = "torvoVexNonUI/getCrossTokenUrlBySToken/isValidDestUrlForCrossToken",
                            module = Module.API
                        )

                        // The exception is converted again with toAccountNetException before it
                        // reaches the callback.
                        callback.onFailure(responseAction.exception.toAccountNetException())
                    }

                    else -> {
                        // Any outcome other than success or failure, such as token invalidation,
                        // is reported as an unexpected network exception.
                        callback.onFailure(
                            AccountNetUnExpectedException(
                                message = "unexpected responseAction in bindThirdPartyBySToken"
                            )
                        )
                    }
                }
            }
    }

    //endregion
}
