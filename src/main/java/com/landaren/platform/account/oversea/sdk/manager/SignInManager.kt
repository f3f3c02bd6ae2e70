/*
 * Runs password sign-in, account reactivation and sign-out against SignInApiService, and ends each
 * attempt in a call on the caller's ISignInCallback, IReactivateCallback or SignOutCallback, most
 * paths with a ReportUtils event. A sign-in or reactivation reply can ask for an extra step: a
 * captcha through GeeTestManager, a risk-verify dialog from TorvoVexInfo, or the real-name page in
 * RealnameManager. The success path of each step calls the same request method again, with one
 * extra header set. The two flows share AccountExtensionManager.memoryFields: a sign-in that finds
 * a deleting account stores a reactivation ticket there, and reactivateAccount must run after that
 * to read it. Sign-out either clears local data after the server confirms, or clears locally
 * without any request, depending on the strategy.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.SignOutStrategy
import com.landaren.platform.account.oversea.sdk.data.remote.api.SignInApiService
import com.landaren.platform.account.oversea.sdk.data.remote.entity.signin.toAccount
import com.landaren.platform.account.oversea.sdk.debug.SignInDebugHelper
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.domain.model.RiskVerifyException
import com.landaren.platform.account.oversea.sdk.internal.constant.geeCode2Exception
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.domain.model.toAccountNetException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.RSAUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.subscribeNext
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.TorvoVexActivityManager
import com.landaren.platform.account.oversea.sdk.internal.utils.RiskVerifyUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.IReactivateCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ISignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.SignOutCallback
import com.landaren.platform.utilities.LogRetentionHelper

/**
 * The object keeps no fields of its own. Every piece of state these flows read or write lives in
 * AccountManager, AccountExtensionManager or the TorvoVexInfo singletons.
 */
@Deprecated(message = "This object is deprecated and will be removed in the future.")
object SignInManager {

    /**
     * Public entry point. The first attempt sends no aigis, verify or realname header.
     */
    fun signIn(activity: Activity, username: String, password: String, callback: ISignInCallback?) {
        // Retries after a captcha, risk-verify or real-name step call loginByPassword directly,
        // not this method. Each retry sets only that step's header param.
        loginByPassword(activity, username, password, callback)
    }

    /**
     * The three optional params are turned into request headers by createHeaders. A null value
     * adds no header.
     */
    private fun loginByPassword(
        activity: Activity,
        username: String,
        password: String,
        signInCallback: ISignInCallback?,
        aigisParam: String? = null,
        verifyParam: String? = null,
        realNameParam: String? = null
    ) {
        // HttpUtils.create can return null. In that case the flow fails with -20002 and no request
        // is sent.
        val signInService = HttpUtils.create(SignInApiService::class.java, TorvoVexInfo.getApiUrl())
        if (signInService == null) {
            LogUtils.e(
                "service is null in loginByPassword",
                logTag = "torvoVexNonUI/service/null",
                module = Module.API
            )
            val exception = AccountSystemException(-20002, "sign in api service is null")
            signInCallback?.onFailure(exception)
            return
        }
        // Extra headers that are not one of the three step params are collected here, and
        // createHeaders merges them with the step headers.
        val headersSpecial = HashMap<String, String>()
        // The auto-test header is added only when a provider is set and its flag is true. A null
        // provider leaves it out.
        if (SignInDebugHelper.closeCaptchaFlagProvider?.closeCaptchaFlag == true) {
            headersSpecial["x-rpc-auto_test"] = "true"
        }
        val headers = RequestUtils.createHeaders(
            aigisHeader = aigisParam,
            realNameHeader = realNameParam,
            verifyHeader = verifyParam,
            headersSpecial = headersSpecial
        )
        // Both the username and the password are RSA-encrypted. The sign and the body are built
        // from the same params map, so they match.
        val encryptedPassword = RSAUtils.encryptByPublicKey(password)
        // The map holds the ciphertexts, so the sign is computed over the encrypted values, not
        // over the plain username and password.
        val params = hashMapOf<String, Any?>(
            "account" to RSAUtils.encryptByPublicKey(username),
            "password" to encryptedPassword
        )
        // With Retrofit, response.body() is null for a non-success HTTP status. Such a reply fails
        // every flag check below and falls through to the last else branch. The second lambda
        // handles thrown transport and parsing errors.
        signInService.signInByPassword(headers, RequestUtils.createSign(params), RequestUtils.createBody(params))
            .dispatchDefault()
            .subscribeNext(
                { response ->
                    val signInBody = response.body()
                    // The branches are checked in this order and only the first match runs. A body
                    // that needs a captcha is never treated as a ban or a success.
                    if (signInBody?.needCaptcha() == true) {
                        // The raw aigis header is parsed only to get the version for reports. It
                        // is passed unchanged to startGeeTestStandard, so a missing header reaches
                        // GeeTestManager as null.
                        val aigis = response.headers()["x-rpc-aigis"]
                        val apiInfo = GeeTestManager.parseAigis(aigis)
                        // The GeeTest version comes from the aigis header. The same value is
                        // reported here and passed to the captcha callback.
                        val geeTestVersion = GeeTestManager.getGeeTestVersion(apiInfo)
                        ReportUtils.reportSignInCaptchaStart("geetest", geeTestVersion)
                        // If the captcha passes, the callback starts a new attempt with the new
                        // aigis value. Failure or cancel ends the flow with an exception from
                        // geeCode2Exception.
                        GeeTestManager.startGeeTestStandard(
                            activity,
                            aigis,
                            loginByPasswordAigisCallback(
                                geeTestVersion,
                                activity,
                                username,
                                password,
                                signInCallback
                            )
                        )
                    } else if (signInBody?.needRiskVerifyNewDevice() == true || signInBody?.needRiskVerifyOtherReason() == true) {
                        // The new-device and other-reason flags share this path. The start is
                        // reported before the header is checked, so an invalid header still has a
                        // matching end-failure report.
                        ReportUtils.reportSignInRiskVerifyStart()
                        val verify = response.headers()["x-rpc-verify"]
                        // If getRiskVerifyStrEntity returns null, both ticket and verifyType are
                        // null, so the check below fails and the flow ends with -20701.
                        val entity = RiskVerifyUtils.getRiskVerifyStrEntity(verify)
                        val ticket = entity?.ticket
                        val verifyType = entity?.verifyType
                        // The dialog is shown only for a non-null ticket with verifyType 1 or 2.
                        // Any other header content, including a missing header, ends the flow here
                        // with -20701.
                        if (ticket == null || (verifyType != 1 && verifyType != 2)) {
                            // verify头没有按照预期给出
                            ReportUtils.reportSignInRiskVerifyEndFailure()
                            signInCallback?.onFailure(
                                RiskVerifyException(
                                    -20701,
                                    "Verify header is not valid for account sign in: $verify"
                                )
                            )
                            return@subscribeNext
                        }
                        // A null server message becomes an empty tip, so the dialog always gets a
                        // string.
                        val actionTips = signInBody?.message ?: ""
                        // getTorvoVexDialog can return null. Here the dialog gets the activity the
                        // caller passed in, while the reactivation flow prefers the current
                        // foreground activity.
                        val torvoVexDialog = TorvoVexInfo.getTorvoVexDialog()
                        // Confirm runs RiskManager.startGeeTestVerify with the parsed ticket, and
                        // on success signs in again with the raw verify header. Cancel ends the
                        // flow with -20702. The elvis fallback runs whenever this safe call yields
                        // null, and a null dialog is one such case.
                        torvoVexDialog?.showRiskVerifyDialog(
                            RiskVerifyActionType.TYPE_PWD_ACCOUNT,
                            activity,
                            "Security Verification",
                            actionTips,
                            loginByPasswordRiskConfirmListener(
                                verifyType,
                                signInCallback,
                                activity,
                                ticket,
                                username,
                                password,
                                verify
                            ),
                            loginByPasswordRiskCancelListener(signInCallback)
                        ) ?: run {
                            ReportUtils.reportSignInRiskVerifyEndFailure()
                            signInCallback?.onFailure(
                                RiskVerifyException(
                                    -20704,
                                    "risk verify failed for null ITorvoVexDialog in loginByPassword()"
                                )
                            )
                        }
                    } else if (signInBody != null && signInBody.needVNRealname()) {
                        // The real-name ticket from this header is handed to RealnameManager.
                        // After the page finishes, the same ticket is sent back as the real-name
                        // header on the retry.
                        ReportUtils.reportSignInVNRealnameStart()
                        val actionTicket = response.headers()["x-rpc-real_name"]
                        // An empty header value counts as missing. The flow ends with -20107
                        // before the realname UI starts.
                        if (actionTicket.isNullOrEmpty()) {
                            signInCallback?.onFailure(
                                AccountSystemException(
                                    -20107,
                                    "vn realname required but action ticket is null or empty"
                                )
                            )
                            return@subscribeNext
                        }
                        // On finish, loginByPassword runs again with only realNameParam set. On
                        // failure, the exception's own code is reported as the sign-in end and the
                        // exception is forwarded.
                        RealnameManager.startVietnamRealName(
                            actionTicket,
                            loginByPasswordRealnameFinished(
                                activity,
                                username,
                                password,
                                signInCallback,
                                actionTicket,
                            ),
                            loginByPasswordRealnameFailed(signInCallback),
                        )
                    } else if (signInBody?.needProtectiveBan() == true) {
                        // 保护性封禁需要重置密码
                        val tip = signInBody.message
                        // The server message is used as the exception text when present. Otherwise
                        // fixed text is used, and the tip stays null.
                        val exception = AccountApiException(
                            retCode = -20110,
                            exceptionMessage = tip ?: "Due to protective ban, account needs reset password",
                            tip
                        )
                        // The report uses -10000 while the exception carries -20110, so report
                        // codes and callback codes differ for a protective ban.
                        signInCallback?.onFailure(exception)
                        ReportUtils.reportSignInEndFailure(-10000)
                    } else if (signInBody?.needAccountBan() == true) {
                        // 封禁
                        val tip = signInBody.message
                        // An account ban uses -20112 and the same message rule as the protective
                        // ban: the server message if present, otherwise fixed text with a null
                        // tip.
                        val exception = AccountApiException(
                            retCode = -20112,
                            exceptionMessage = tip ?: "Your HoYoverse account has been suspended",
                            tip
                        )
                        signInCallback?.onFailure(exception)
                    } else if (signInBody?.isSuccess() == true) {
                        // 正常结果
                        val result = signInBody.data
                        val loginType =
                            if (username.contains("@")) LoginType.PASSWORD.EMAIL else LoginType.PASSWORD.USERNAME
                        // Reactivation is checked before email binding, so a result that needs
                        // both never reaches onBindEmail. The assignment replaces any earlier
                        // MemoryFields and sets only loginType and the ticket, not the third-party
                        // token fields that reactivateAccount reads later.
                        if (result != null && result.needReactive()) {
                            // 注销账号需要恢复，把恢复票据临时存起来
                            AccountExtensionManager.memoryFields =
                                MemoryFields(
                                    loginType = loginType,
                                    reactivateActionTicket = result.reactivateActionTicket
                                )
                            // The caller learns that a reactivation is pending only through code
                            // -20104 and must then call reactivateAccount, which reads the ticket
                            // stored just above.
                            signInCallback?.onFailure(
                                AccountApiException(-20104, "account deleting", "")
                            )
                            ReportUtils.reportSignInEndFailure(-10000)
                        } else if (result != null && result.needBindEmail()) {
                            // 需要绑定邮箱
                            val accContainsEmailBindTicket = result.toAccount(loginType = loginType)
                            // If the result cannot be turned into an Account, the flow ends with
                            // -20003 before the current account or the sign-in history is touched.
                            if (accContainsEmailBindTicket == null) {
                                signInCallback?.onFailure(
                                    AccountSystemException(
                                        -20003,
                                        "Failed to parse account from LoginByPasswordEntity"
                                    )
                                )
                                ReportUtils.reportSignInEndFailure(-10000)
                                return@subscribeNext
                            }
                            // 1.正常登录，记录最新登录信息
                            AccountManager.updateCurrentAccountAndSignInHistory(accContainsEmailBindTicket)
                            // 2.进入绑定邮箱跳转前逻辑
                            signInCallback?.onBindEmail(
                                accContainsEmailBindTicket,
                                accContainsEmailBindTicket.emailBindTicket
                            ) ?: run {
                                // This fallback runs whenever the safe call yields null, and a
                                // null callback is one such case. By then the account is already
                                // stored as current.
                                signInCallback?.onFailure(
                                    AccountSystemException(
                                        -20003,
                                        "Failed to parse account from LoginByPasswordEntity"
                                    )
                                )
                                ReportUtils.reportSignInEndFailure(-10000)
                            }
                        } else {
                            // 解析出正常账号
                            val account = result?.toAccount(loginType = loginType)
                            // On success the steps run in this order: store the account as
                            // current, save the plain username, report success, then call
                            // onSuccess. So the callback already sees the stored state.
                            if (account != null) {
                                AccountManager.updateCurrentAccountAndSignInHistory(account)
                                // Only the raw username is saved, not the encrypted one, and only
                                // on a full success.
                                AccountManager.saveLastSignedInUserName(username)
                                ReportUtils.reportSignInEndSuccess()
                                signInCallback?.onSuccess(account)
                            }
                            // 没有回调时同样按失败上报
                            if (account == null || signInCallback == null) {
                                // For example, a successful body whose data is null lands here,
                                // because result?.toAccount yields null. The caller gets -20003
                                // and -10000 is reported.
                                signInCallback?.onFailure(
                                    AccountSystemException(
                                        -20003,
                                        "Failed to parse account from LoginByPasswordEntity"
                                    )
                                )
                                ReportUtils.reportSignInEndFailure(-10000)
                            }
                        }
                    } else if (signInBody?.signInRiskRejected() == true) {
                        // This is checked only after isSuccess, so a body that is both successful
                        // and rejected is handled as a success. A rejection returns -3104, with
                        // the server message as the tip.
                        signInCallback?.onFailure(
                            AccountApiException(
                                retCode = -3104,
                                exceptionMessage = "sign in rejected by risk verify",
                                tip = signInBody.message
                            )
                        )
                    } else {
                        // 其余情况，当作未知错误进行
                        ReportUtils.reportSignInEndFailure(signInBody?.retCode ?: -10000)
                        // With a null body, the report uses -10000 but the exception carries
                        // -20102. With a non-null body, both use the server retCode.
                        signInCallback
                            ?.onFailure(
                                AccountApiException(
                                    retCode = signInBody?.retCode ?: -20102,
                                    exceptionMessage = "network err, retry please",
                                    tip = signInBody?.message
                                )
                            )
                    }
                },
                {
                    // Transport and parsing errors end here. They are turned into an account
                    // network exception and reported as -10000.
                    LogUtils.w(
                        "$it",
                        logTag = "signIn/password/failed",
                        module = Module.API
                    )
                    // toAccountNetException turns the throwable into the exception the caller
                    // receives. The callback runs before the end-failure report.
                    signInCallback?.onFailure(it.toAccountNetException())
                    ReportUtils.reportSignInEndFailure(-10000)
                }
            ).also {
                // This report is sent right after subscribing, before any response arrives. It
                // fires once per attempt, whatever the outcome.
                ReportUtils.reportSignInApiCall()
            }
    }

    /**
     * Sends the reactivation ticket that a sign-in stored when it returned -20104, and on success
     * stores the returned account as current. signInCallbackType is only carried into the retries
     * that follow risk verify or real name, while riskVerifyActionType sets the dialog type and
     * tags every report. Each retry calls this method again, so the start is reported once per
     * attempt.
     */
    fun reactivateAccount(
        activity: Activity,
        signInCallbackType: Int,
        riskVerifyActionType: RiskVerifyActionType,
        reactivateCallback: IReactivateCallback?,
        verifyParam: String? = null,
        realNameParam: String? = null
    ) {
        // The start is reported before the ticket check, so every end-failure report below has a
        // matching start.
        ReportUtils.reportReactivateStart(riskVerifyActionType.getRawType())
        // One snapshot is read and used both for the ticket and, on success, for the login type
        // and third-party token fields. This method never clears the stored fields, so the ticket
        // is still there when a retry re-reads it.
        val memoryFields = AccountExtensionManager.memoryFields
        val actionTicket = memoryFields?.reactivateActionTicket
        // A null ticket and an empty ticket are treated the same. Both mean no reactivation is
        // pending.
        if (actionTicket.isNullOrEmpty()) {
            // 重新激活失败，获取action_ticket失败
            ReportUtils.reportReactivateEndFailure(riskVerifyActionType.getRawType(), -10000)
            reactivateCallback?.onFailure(
                AccountSystemException(
                    -20401,
                    "no reactivate ticket"
                )
            )
            return
        }
        // The service is created only after the ticket check, so a missing ticket fails without
        // building it.
        val signInService = HttpUtils.create(SignInApiService::class.java, TorvoVexInfo.getApiUrl())
        if (signInService == null) {
            LogUtils.e(
                "service is null in reactivateAccount",
                logTag = "torvoVexNonUI/service/null",
                module = Module.API
            )
            val exception = AccountSystemException(-20002, "sign in api service is null")
            ReportUtils.reportReactivateEndFailure(riskVerifyActionType.getRawType(), -10000)
            reactivateCallback?.onFailure(exception)
            return
        }
        // This header marks the request as a reactivation. Unlike sign-in, no aigis header is
        // passed.
        val headers = RequestUtils.createHeaders(
            realNameHeader = realNameParam,
            verifyHeader = verifyParam,
            headersSpecial = hashMapOf(
                "x-rpc-acc_reactivate" to "1"
            )
        )
        // Only the ticket is sent, with no username or password. A retry differs from the first
        // request only in its verify or real-name header.
        val params = hashMapOf<String, Any?>(
            "action_ticket" to actionTicket
        )
        signInService.reactivateAccount(headers, RequestUtils.createSign(params), RequestUtils.createBody(params))
            .dispatchDefault()
            .subscribeNext(
                { response ->
                    val body = response.body()
                    val result = body?.data
                    // Unlike sign-in, protective ban is checked before success, so a reply flagged
                    // for both ends as a ban. Success also needs non-null data. A successful body
                    // with null data and no other flag falls to the last else branch and returns
                    // the server retCode.
                    if (body?.needProtectiveBan() == true) {
                        // 保护性封禁需要重置密码
                        val tip = body.message ?: "Due to protective ban, account needs reset password"
                        val exception = AccountApiException(
                            retCode = -20110,
                            exceptionMessage = tip,
                            tip
                        )
                        reactivateCallback?.onFailure(exception)
                        ReportUtils.reportReactivateEndFailure(riskVerifyActionType.getRawType(), -10000)
                    } else if (body?.isSuccess() == true && result != null) {
                        // 重新激活成功
                        val t = memoryFields
                        // The non-null assertion holds because actionTicket was read from this
                        // same memoryFields snapshot and passed the empty check above. The
                        // snapshot is taken when reactivateAccount is called, so a later write to
                        // AccountExtensionManager.memoryFields does not change which login type is
                        // used here.
                        val account = result.toAccount(
                            loginType = t!!.loginType,
                            thirdPartyToken = t.thirdPartyToken,
                            thirdPartySignInTime = t.thirdPartySignInTime
                        )
                        if (account != null) {
                            AccountManager.updateCurrentAccountAndSignInHistory(account)
                            ReportUtils.reportReactivateEndSuccess(riskVerifyActionType.getRawType())
                            reactivateCallback?.onSuccess(account)
                        } else {
                            ReportUtils.reportReactivateEndFailure(
                                riskVerifyActionType.getRawType(),
                                -10000
                            )
                            reactivateCallback?.onFailure(
                                AccountSystemException(
                                    -20003,
                                    "Failed to parse account from ReactivateAccountEntity"
                                )
                            )
                        }
                    } else if (body?.needRiskVerifyNewDevice() == true || body?.needRiskVerifyOtherReason() == true) {
                        // This path works like the sign-in risk-verify path, but its reports carry
                        // the raw action type and the dialog gets riskVerifyActionType instead of
                        // TYPE_PWD_ACCOUNT.
                        ReportUtils.reportReactivateRiskVerifyStart(riskVerifyActionType.getRawType())
                        // 风控验证
                        val verify = response.headers()["x-rpc-verify"]
                        val entity = RiskVerifyUtils.getRiskVerifyStrEntity(verify)
                        val ticket = entity?.ticket
                        val verifyType = entity?.verifyType
                        if (ticket == null || (verifyType != 1 && verifyType != 2)) {
                            // verify头没有按照预期给出
                            ReportUtils.reportReactivateRiskVerifyEndFailure(riskVerifyActionType.getRawType())
                            reactivateCallback?.onFailure(
                                RiskVerifyException(
                                    -20701,
                                    "Verify header is not valid for reactivate: $verify"
                                )
                            )
                            return@subscribeNext
                        }
                        val actionTips = body?.message ?: ""
                        val torvoVexDialog = TorvoVexInfo.getTorvoVexDialog()
                        // The dialog is shown on the foreground activity from
                        // TorvoVexActivityManager, or on the passed activity if there is none. If
                        // the check passes, reactivateAccount runs again with only the verify
                        // header and re-reads memoryFields.
                        torvoVexDialog?.showRiskVerifyDialog(
                            riskVerifyActionType,
                            TorvoVexActivityManager.getCurrentActivity() ?: activity,
                            "Security Verification",
                            actionTips,
                            reactivateConfirmListener(
                                verifyType,
                                riskVerifyActionType,
                                reactivateCallback,
                                activity,
                                ticket,
                                signInCallbackType,
                                verify
                            ),
                            reactivateCancelListener(
                                riskVerifyActionType,
                                reactivateCallback
                            )
                        ) ?: run {
                            ReportUtils.reportReactivateRiskVerifyEndFailure(riskVerifyActionType.getRawType())
                            reactivateCallback?.onFailure(
                                RiskVerifyException(
                                    -20704,
                                    "risk verify failed for null ITorvoVexDialog in reactivateAccount()"
                                )
                            )
                        }
                    } else if (body != null && body.needVNRealname()) {
                        ReportUtils.reportReactivateVNRealnameStart(riskVerifyActionType.getRawType())
                        val ticket = response.headers()["x-rpc-real_name"]
                        // As in sign-in, an empty ticket counts as missing, and -20107 is returned
                        // without starting realname.
                        if (ticket.isNullOrEmpty()) {
                            ReportUtils.reportReactivateVNRealnameEndFailure(riskVerifyActionType.getRawType())
                            reactivateCallback?.onFailure(
                                AccountSystemException(
                                    -20107,
                                    "vn realname required but action ticket is null or empty"
                                )
                            )
                            return@subscribeNext
                        }
                        // On finish, reactivateAccount runs again with this ticket as the
                        // real-name header and no verify header. On failure, the real-name end
                        // failure is reported and the exception is forwarded.
                        RealnameManager.startVietnamRealName(
                            ticket,
                            reactivateRealnameFinished(
                                riskVerifyActionType,
                                activity,
                                signInCallbackType,
                                reactivateCallback,
                                ticket
                            ),
                            reactivateRealnameFailed(
                                riskVerifyActionType,
                                reactivateCallback
                            )
                        )
                    } else {
                        // 其余错误情况
                        val exception = if (body == null) {
                            // A null body gives -20003 to the caller and -10000 to the report. A
                            // non-null body gives its retCode to both, and its message, or fixed
                            // text when the message is null, to the exception.
                            ReportUtils.reportReactivateEndFailure(
                                riskVerifyActionType.getRawType(),
                                -10000
                            )
                            AccountSystemException(
                                -20003,
                                "Body is null in reactivateAccount response"
                            )
                        } else {
                            ReportUtils.reportReactivateEndFailure(riskVerifyActionType.getRawType(), body.retCode)
                            AccountApiException(
                                retCode = body.retCode,
                                exceptionMessage = body.message ?: "network err, retry please",
                                tip = body.message
                            )
                        }
                        reactivateCallback?.onFailure(exception)
                    }
                },
                {
                    LogUtils.w(
                        "Exception in reactivateAccount: $it",
                        logTag = "signIn/reactivate/failed",
                        module = Module.API
                    )
                    reactivateCallback?.onFailure(it.toAccountNetException())
                    ReportUtils.reportReactivateEndFailure(riskVerifyActionType.getRawType(), -10000)
                }
            )
    }

    @JvmStatic
    fun signOut(strategy: SignOutStrategy = SignOutStrategy.LOCAL_AND_REMOTE, callback: SignOutCallback? = null) {
        // Both resets run for every strategy, including MEMORY_ONLY. They also run when the remote
        // sign-out later fails.
        LogRetentionHelper.resetLrsag()
        AgeGateManager.resetPersistedLrsagForHYL()

        when (strategy) {
            SignOutStrategy.LOCAL_AND_REMOTE -> {
                val currentAccount = AccountManager.getCurrentAccount()
                val sToken = currentAccount?.sToken
                // 数据安全
                if (currentAccount == null || sToken?.isValid() != true || currentAccount.mid.isEmpty()) {
                    callback?.onFailure(
                        AccountSystemException(
                            -20003,
                            "Current account is null or broken: $currentAccount"
                        )
                    )
                    ReportUtils.reportSignOutStartFailure()
                    return
                }
                // The start is reported only after the local checks pass. The finish report comes
                // either from doLocalSignOut or from the failure callback below.
                ReportUtils.reportSignOutStartSuccess()
                // Local data is cleared only after the server confirms sign-out. If the remote
                // call fails, the stored account stays and the caller gets the remote error.
                doRemoteSignOut(
                    sToken,
                    currentAccount.mid,
                    object : InternalSignOutCallback {
                        override fun onSuccess() {
                            doLocalSignOut(callback)
                        }

                        override fun onFailure(exception: AccountException) {
                            callback?.onFailure(exception)
                            ReportUtils.reportSignOutFinishFailure()
                        }
                    }
                )
            }
            // No request is sent on this path. Both stored and in-memory account data are cleared,
            // and the caller gets a callback.
            SignOutStrategy.MEMORY_AND_LOCAL -> {
                ReportUtils.reportSignOutStartSuccess()
                doLocalSignOut(callback)
            }
            SignOutStrategy.MEMORY_ONLY -> {
                // This branch sends no callback and no reports. Only the in-memory account is
                // cleared, and nothing is removed from storage.
                AccountManager.clearCurrentAccountInMemory()
            }
        }
    }

    /**
     * The account is cleared, then isSignedIn is checked as a guard. The caller gets onSuccess
     * only when nothing is left signed in, and -20051 otherwise. A finish report follows each
     * callback.
     */
    private fun doLocalSignOut(callback: SignOutCallback?) {
        AccountManager.clearCurrentAccount()
        // 数据安全
        if (AccountManager.isSignedIn()) {
            callback?.onFailure(
                AccountSystemException(
                    -20051,
                    "Current account is not null after clean"
                )
            )
            ReportUtils.reportSignOutFinishFailure()
        } else {
            callback?.onSuccess()
            ReportUtils.reportSignOutFinishSuccess()
        }
    }

    /**
     * The callback is called exactly once: on a missing service, a server reply, or a transport
     * error.
     */
    private fun doRemoteSignOut(sToken: Token.SToken, mid: String, callback: InternalSignOutCallback?) {
        // A missing service reaches the callback as -20002 before any request is built.
        val signInService = HttpUtils.create(SignInApiService::class.java, TorvoVexInfo.getApiUrl())
        if (signInService == null) {
            LogUtils.e(
                "service is null in SignOut",
                logTag = "torvoVexNonUI/service/null",
                module = Module.API
            )
            val exception = AccountSystemException(-20002, "sign in api service is null")
            callback?.onFailure(exception)
            return
        }
        // The token goes in its entity form next to the mid, and both are covered by the same
        // sign.
        val params = hashMapOf<String, Any?>(
            "token" to sToken.asTokenEntity(),
            "mid" to mid
        )
        // Sign-out sends only the default headers from createHeaders, with no step header and no
        // special header.
        val headers = RequestUtils.createHeaders()

        // The reply is checked only for success. Any other body, including one that carries a
        // captcha or risk-verify flag, goes to onFailure with the server retCode.
        signInService.signOut(headers, RequestUtils.createSign(params), RequestUtils.createBody(params))
            .dispatchDefault()
            .subscribeNext(
                { response ->
                    val body = response.body()
                    // A null body counts as failure. It produces -20102 with no tip.
                    if (body?.isSuccess() == true) {
                        callback?.onSuccess()
                    } else {
                        callback?.onFailure(
                            AccountApiException(
                                retCode = body?.retCode ?: -20102,
                                exceptionMessage = "network err, retry please",
                                tip = body?.message
                            )
                        )
                    }
                },
                {
                    callback?.onFailure(it.toAccountNetException())
                }
            )
    }

    // Steps that the sign-in and reactivation flows above hand to the captcha, the risk-verify
    // dialog and the real-name page; each success sends the request again with the step's header.

    private fun loginByPasswordAigisCallback(
        geeTestVersion: String,
        activity: Activity,
        username: String,
        password: String,
        signInCallback: ISignInCallback?,
    ) = object : GeeTestManager.AigisCallback {
        // The version captured when the captcha started is reused in the end reports, so the start
        // and end events carry the same value.
        override fun onSuccess(newAigis: String) {
            ReportUtils.reportSignInCaptchaEndSuccess("geetest", geeTestVersion)
            // Only the aigis header is set on this retry. The verify and real-name params fall
            // back to null, so headers from earlier steps are not carried over.
            loginByPassword(activity, username, password, signInCallback, aigisParam = newAigis)
        }

        override fun onFailed(code: Int, message: String) {
            ReportUtils.reportSignInCaptchaEndFailure("geetest", geeTestVersion)
            // Failure passes GeeTestManager's code and message through geeCode2Exception. Cancel
            // passes the code with an empty message.
            signInCallback?.onFailure(geeCode2Exception(code, message))
        }

        override fun onCancel(code: Int) {
            ReportUtils.reportSignInCaptchaEndFailure("geetest", geeTestVersion)
            signInCallback?.onFailure(geeCode2Exception(code, ""))
        }
    }

    /**
     * Returns the dialog's confirm action. It captures the same username and password, so the
     * retry sends the same credentials as the first attempt.
     */
    private fun loginByPasswordRiskConfirmListener(
        verifyType: Int?,
        signInCallback: ISignInCallback?,
        activity: Activity,
        ticket: String,
        username: String,
        password: String,
        verify: String?,
    ): () -> Unit = {
        RiskManager.startGeeTestVerify(
            ticket,
            RiskVerifyActionType.TYPE_PWD_ACCOUNT,
            {
                ReportUtils.reportSignInRiskVerifyEndSuccess()
                // The retry sends back the raw verify header from the earlier reply, not the
                // ticket parsed from it.
                loginByPassword(activity, username, password, signInCallback, verifyParam = verify)
            },
            {
                ReportUtils.reportSignInRiskVerifyEndFailure()
                signInCallback?.onFailure(it)
            },
        )
    }

    /**
     * Cancel sends no request. It reports the risk-verify end as a failure and ends the flow with
     * -20702.
     */
    private fun loginByPasswordRiskCancelListener(signInCallback: ISignInCallback?): () -> Unit = {
        ReportUtils.reportSignInRiskVerifyEndFailure()
        signInCallback?.onFailure(RiskVerifyException(-20702, "risk verify cancelled by the user"))
    }

    /**
     * The ticket that opened the real-name page is sent back as the only step header on the retry.
     */
    private fun loginByPasswordRealnameFinished(
        activity: Activity,
        username: String,
        password: String,
        signInCallback: ISignInCallback?,
        actionTicket: String,
    ): () -> Unit = {
        loginByPassword(activity, username, password, signInCallback, realNameParam = actionTicket)
    }

    /**
     * The report uses the exception's own code, not -10000.
     */
    private fun loginByPasswordRealnameFailed(signInCallback: ISignInCallback?): (AccountException) -> Unit = {
        ReportUtils.reportSignInEndFailure(it.code)
        signInCallback?.onFailure(it)
    }

    /**
     * If the check passes, reactivateAccount runs again with the raw verify header, and a new
     * start report is sent. If it fails, the risk-verify end is reported and RiskManager's
     * exception is forwarded.
     */
    private fun reactivateConfirmListener(
        verifyType: Int?,
        riskVerifyActionType: RiskVerifyActionType,
        reactivateCallback: IReactivateCallback?,
        activity: Activity,
        ticket: String,
        signInCallbackType: Int,
        verify: String?,
    ): () -> Unit = {
        RiskManager.startGeeTestVerify(
            ticket,
            riskVerifyActionType,
            { reactivateAccount(activity, signInCallbackType, riskVerifyActionType, reactivateCallback, verifyParam = verify) },
            {
                ReportUtils.reportReactivateRiskVerifyEndFailure(riskVerifyActionType.rawType)
                reactivateCallback?.onFailure(it)
            },
        )
    }

    /**
     * Cancel sends no request. It reports the risk-verify end with the raw action type and ends
     * reactivation with -20702.
     */
    private fun reactivateCancelListener(
        riskVerifyActionType: RiskVerifyActionType,
        reactivateCallback: IReactivateCallback?,
    ): () -> Unit = {
        ReportUtils.reportReactivateRiskVerifyEndFailure(riskVerifyActionType.rawType)
        reactivateCallback?.onFailure(RiskVerifyException(-20702, "risk verify cancelled by the user"))
    }

    /**
     * The retry sends this ticket as the real-name header and no verify header.
     */
    private fun reactivateRealnameFinished(
        riskVerifyActionType: RiskVerifyActionType,
        activity: Activity,
        signInCallbackType: Int,
        reactivateCallback: IReactivateCallback?,
        ticket: String,
    ): () -> Unit = {
        reactivateAccount(activity, signInCallbackType, riskVerifyActionType, reactivateCallback, realNameParam = ticket)
    }

    /**
     * The failure is reported as the real-name end with the raw action type, and the exception is
     * passed to the caller unchanged.
     */
    private fun reactivateRealnameFailed(
        riskVerifyActionType: RiskVerifyActionType,
        reactivateCallback: IReactivateCallback?,
    ): (AccountException) -> Unit = {
        ReportUtils.reportReactivateVNRealnameEndFailure(riskVerifyActionType.rawType)
        reactivateCallback?.onFailure(it)
    }

    /**
     * This lets the remote sign-out result either chain into doLocalSignOut or pass the error
     * straight to the caller's callback.
     */
    private interface InternalSignOutCallback {
        /**
         * signOut uses this to run doLocalSignOut once the server confirms.
         */
        fun onSuccess()

        /**
         * Carries every failure from doRemoteSignOut: a missing service, a non-success reply or a
         * transport error.
         */
        fun onFailure(exception: AccountException)
    }
}
