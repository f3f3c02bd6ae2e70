package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.data.remote.api.PassportApi
import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByAuthTicketEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByPasswordEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByThirdPartyEntity
import com.landaren.platform.account.oversea.sdk.debug.SignInDebugHelper
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetUnExpectedException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.internal.constant.geeCode2Exception
import com.landaren.platform.account.oversea.sdk.internal.report.OtherLoginInEvent
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.RSAUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.AppLoginByAuthTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.AppLoginByPasswordAction
import com.landaren.platform.account.oversea.sdk.manager.callback.AppLoginByThirdPartyAction
import com.landaren.platform.account.oversea.sdk.manager.callback.ReactivateAccountAction
import com.landaren.platform.account.oversea.sdk.manager.callback.RiskyVerifyAction

/**
 * [LoginManager] 的职责是登录相关 SDK 接口 和 处理接口结果
 */
object LoginManager {

    private const val TAG = "LoginManager"

    /**
     * Signs in with account and password. Every outcome reaches the caller through callback.
     * Actions such as NeedRiskVerify, NeedVietnamRealName and NeedAgeVerify carry a closure that
     * restarts this method with the extra parameter. The same callback therefore receives every
     * action of one sign-in chain, and each restart reports a new API call.
     */
    fun appLoginByPassword(
        username: String,
        password: String,
        loginType: LoginType,
        aigisParam: String? = null,
        verifyParam: String? = null,
        realNameParam: String? = null,
        ageTicketParam: String? = null,
        callback: (AppLoginByPasswordAction) -> Unit,
    ) {
        // The API call is reported before the service is created, so the -10000 failure report
        // below always follows a start report.
        ReportUtils.reportSignInApiCall()
        val service =
            HttpUtils.create(PassportApi::class.java, TorvoVexInfo.apiUrl) ?: run {
                ReportUtils.reportSignInEndFailure(
                    -10000,
                )
                LogUtils.e(
                    logMessage = "service is null in appLoginByPassword",
                    code = "torvoVexNonUI/service/null",
                    module = Module.API,
                )
                callback.invoke(
                    AppLoginByPasswordAction.Failure(
                        AccountSystemException(
                            -20002,
                            "sign in api service is null",
                        ),
                    ),
                )
                return
            }
        val headers = hashMapOf<String, String>()
        // The auto-test header is added only when a debug provider is set and its flag is true. A
        // null provider leaves the header out.
        if (SignInDebugHelper.closeCaptchaFlagProvider?.closeCaptchaFlag == true) {
            headers["x-rpc-auto_test"] = "true"
        }
        val headerMap = RequestUtils.createHeaders(
            aigisParam,
            verifyParam,
            realNameParam,
            ageTicketParam,
            headers,
        )
        // The username and the password are both encrypted with the RSA public key before sending.
        // Retries call this method again with the plain values kept in the closures, so each
        // attempt encrypts them again.
        val encryptPassword = RSAUtils.encryptByPublicKey(password)
        val originBody = hashMapOf(
            "account" to RSAUtils.encryptByPublicKey(username),
            "password" to encryptPassword,
        )
        // The sign and the body are both built from originBody. A new request field must go into
        // that map before these calls, or neither will include it.
        service.appLoginByPassword(headerMap, RequestUtils.createSign(originBody), RequestUtils.createBody(originBody)).dispatchDefault().handleResponse { responseAction ->
            when (responseAction) {
                is ResponseAction.GetEntitySuccess -> {
                    val entity = responseAction.entity
                    LogUtils.i(
                        logger = TAG,
                        logMessage = "appLoginByPassword, onGetEntitySuccessResponse",
                        code = "torvoVexNonUI/signIn/entity/entitySuccess",
                        module = Module.API,
                    )
                    handleAppLoginByPasswordEntity(loginType, username, entity, callback)
                }
                is ResponseAction.Failure -> {
                    ReportUtils.reportSignInEndFailure(responseAction.exception.code)
                    LogUtils.i(
                        logger = TAG,
                        logMessage = "appLoginByPassword, onFailureResponse, displayMsg: ${responseAction.exception.displayMsg}",
                        code = "torvoVexNonUI/signIn/fail",
                        module = Module.API,
                    )
                    callback.invoke(AppLoginByPasswordAction.Failure(responseAction.exception))
                }
                is ResponseAction.NeedCaptcha -> {
                    // geeVer is passed to every captcha report so that the start and end events
                    // carry the same version.
                    val aigisEntity = responseAction.aigisEntity
                    val geeVer = responseAction.geetestVer
                    LogUtils.i(
                        logger = TAG,
                        logMessage = "appLoginByPassword, onNeedCaptchaResponse, aigis: $aigisEntity",
                        code = "torvoVexNonUI/signIn/captcha",
                        module = Module.API,
                    )
                    ReportUtils.reportSignInCaptchaStart("geetest", geeVer)
                    GeeTestManager.startGeeTestStandard(
                        aigisEntity,
                        object : GeeTestManager.AigisCallback {
                            override fun onSuccess(newAigis: String) {
                                LogUtils.i(
                                    logger = TAG,
                                    logMessage = "appLoginByPassword, onNeedCaptchaResponse, GeeTestManager startCheckAigis onSuccess",
                                    code = "torvoVexNonUI/signIn/captcha",
                                    module = Module.API,
                                )
                                ReportUtils.reportSignInCaptchaEndSuccess(
                                    "geetest",
                                    geeVer,
                                )
                                // The retry sends only the new aigis value. Any verify, real-name
                                // or age-ticket parameter from an earlier attempt is not carried
                                // over, so each retry holds just the proof from the step that just
                                // finished.
                                appLoginByPassword(
                                    username = username,
                                    password = password,
                                    loginType = loginType,
                                    aigisParam = newAigis,
                                    callback = callback,
                                )
                            }

                            // geeCode2Exception turns the captcha error code into the exception
                            // the caller receives.
                            override fun onFailed(code: Int, message: String) {
                                val exception = geeCode2Exception(code, message)
                                LogUtils.i(
                                    logger = TAG,
                                    logMessage = "appLoginByPassword, onNeedCaptchaResponse, GeeTestManager startCheckAigis onFailure ${exception.displayMsg}",
                                    code = "torvoVexNonUI/signIn/captcha",
                                    module = Module.API,
                                )
                                ReportUtils.reportSignInCaptchaEndFailure("geetest", geeVer)
                                callback.invoke(
                                    AppLoginByPasswordAction.Failure(
                                        exception,
                                    ),
                                )
                            }

                            // A cancelled captcha is reported as a captcha failure and reaches the
                            // caller as Failure, with no retry.
                            override fun onCancel(code: Int) {
                                ReportUtils.reportSignInCaptchaEndFailure("geetest", geeVer)
                                callback.invoke(AppLoginByPasswordAction.Failure(geeCode2Exception(code, "")))
                            }
                        },
                    )
                }
                is ResponseAction.NeedRiskVerify -> {
                    val verifyActionTicket = responseAction.verifyActionTicket
                    val displayableMsg = responseAction.displayableMsg
                    val verifyParams = responseAction.verifyParams
                    LogUtils.i(
                        logger = TAG,
                        logMessage = "appLoginByPassword, onNeedRiskVerifyResponse, displayableMsg: $displayableMsg",
                        code = "torvoVexNonUI/signIn/riskVerify",
                        module = Module.API,
                    )
                    ReportUtils.reportSignInRiskVerifyStart()
                    // Here the caller runs the risk verification and answers through the closure.
                    // Only Success restarts the sign-in, using verifyParams from this response.
                    callback.invoke(
                        AppLoginByPasswordAction.NeedRiskVerify(
                            verifyActionTicket = verifyActionTicket,
                            displayableMsg = displayableMsg,
                        ) { flowRes ->
                            when (flowRes) {
                                is RiskyVerifyAction.Success -> {
                                    LogUtils.i(
                                        logger = TAG,
                                        logMessage = "appLoginByPassword, onNeedRiskVerifyResponse, RiskVerifySuccess",
                                        code = "torvoVexNonUI/signIn/riskVerify",
                                        module = Module.API,
                                    )
                                    // The reports run in this order: verify success, verify close,
                                    // then end of the sign-in risk step. The failure branch keeps
                                    // the same order.
                                    ReportUtils.reportRiskVerifySuccess(loginType.toRiskVerifyActionType().rawType)
                                    ReportUtils.reportRiskVerifyClose(loginType.toRiskVerifyActionType().rawType)
                                    ReportUtils.reportSignInRiskVerifyEndSuccess()
                                    appLoginByPassword(
                                        username = username,
                                        password = password,
                                        loginType = loginType,
                                        verifyParam = verifyParams,
                                        callback = callback,
                                    )
                                }
                                is RiskyVerifyAction.Failure -> {
                                    // A failed verification is reported, but nothing more is sent
                                    // to callback. The flow ends here, as it does on Cancel.
                                    LogUtils.i(
                                        logger = TAG,
                                        logMessage = "appLoginByPassword, onNeedRiskVerifyResponse, RiskVerifyFailure",
                                        code = "torvoVexNonUI/signIn/riskVerify",
                                        module = Module.API,
                                    )
                                    ReportUtils.reportRiskVerifyFailure(loginType.toRiskVerifyActionType().rawType)
                                    ReportUtils.reportRiskVerifyClose(loginType.toRiskVerifyActionType().rawType)
                                    ReportUtils.reportSignInRiskVerifyEndFailure()
                                }
                                RiskyVerifyAction.Cancel -> {
                                    // do nothing but ending flow
                                }
                            }
                        },
                    )
                }
                is ResponseAction.NeedRiskVerifyAigis -> {
                    val verifyActionTicket = responseAction.verifyActionTicket
                    val verifyParams = responseAction.verifyParams
                    val displayableMsg = responseAction.displayableMsg
                    LogUtils.i(
                        logger = TAG,
                        logMessage = "appLoginByPassword, onNeedRiskVerifyAigisResponse, displayableMsg: $displayableMsg",
                        code = "torvoVexNonUI/signIn/riskyVerifyAigis",
                        module = Module.API,
                    )
                    ReportUtils.reportSignInRiskVerifyStart()
                    // Unlike NeedRiskVerify, this case runs the verification inside the SDK. The
                    // caller sees only the restarted sign-in's result or a Failure.
                    RiskManager.startGeeTestVerify(
                        verifyActionTicket,
                        loginType.toRiskVerifyActionType(),
                        {
                            LogUtils.i(
                                logger = TAG,
                                logMessage = "appLoginByPassword, onNeedRiskVerifyAigisResponse, GeeTestManager startCheckAigis onSuccess",
                                code = "torvoVexNonUI/signIn/riskyVerifyAigis",
                                module = Module.API,
                            )
                            ReportUtils.reportSignInRiskVerifyEndSuccess()
                            appLoginByPassword(
                                username = username,
                                password = password,
                                loginType = loginType,
                                verifyParam = verifyParams,
                                callback = callback,
                            )
                        },
                        {
                            LogUtils.i(
                                logger = TAG,
                                logMessage = "appLoginByPassword, onNeedRiskVerifyAigisResponse, GeeTestManager startCheckAigis onFailure ${it.displayMsg}",
                                code = "torvoVexNonUI/signIn/riskyVerifyAigis",
                                module = Module.API,
                            )
                            ReportUtils.reportSignInRiskVerifyEndFailure()
                            callback.invoke(AppLoginByPasswordAction.Failure(it))
                        },
                    )
                }
                is ResponseAction.NeedProtectiveBan -> {
                    // These outcomes are passed to the caller with the server's message. They are
                    // not logged, not reported and not retried.
                    callback.invoke(
                        AppLoginByPasswordAction.NeedProtectiveBan(
                            responseAction.displayableMsg,
                        ),
                    )
                }
                is ResponseAction.NeedVietnamRealName -> {
                    // The realNameParams from this response are sent back unchanged as
                    // realNameParam when the caller triggers the retry.
                    val realNameParams = responseAction.realNameParams
                    ReportUtils.reportSignInVNRealnameStart()
                    callback.invoke(
                        AppLoginByPasswordAction.NeedVietnamRealName(
                            realNameParams,
                        ) {
                            // retry the sign-in with the real-name parameters
                            appLoginByPassword(
                                username = username,
                                password = password,
                                loginType = loginType,
                                realNameParam = realNameParams,
                                callback = callback,
                            )
                        },
                    )
                }
                is ResponseAction.NeedSetPassword -> {
                    callback.invoke(
                        AppLoginByPasswordAction.NeedSetPassword(
                            responseAction.displayableMsg,
                        ),
                    )
                }
                is ResponseAction.WrongAccountPassword -> {
                    val displayableMsg = responseAction.displayableMsg
                    LogUtils.i(
                        logger = TAG,
                        logMessage = "appLoginByPassword, onWrongAccountPasswordResponse, displayableMsg: $displayableMsg",
                        code = "torvoVexNonUI/signIn/wrongAccountPassword",
                        module = Module.API,
                    )
                    callback.invoke(
                        AppLoginByPasswordAction.WrongAccountPassword(
                            responseAction.displayableMsg,
                        ),
                    )
                }
                is ResponseAction.NeedAccountBan -> {
                    callback.invoke(
                        AppLoginByPasswordAction.NeedAccountBan(
                            responseAction.displayableMsg,
                        ),
                    )
                }
                is ResponseAction.NeedAgeVerifyBan -> {
                    callback.invoke(
                        AppLoginByPasswordAction.NeedAgeVerifyBan(
                            responseAction.displayableMsg,
                        ),
                    )
                }
                is ResponseAction.NeedAgeVerify -> {
                    // The ageTicket comes from the caller through the closure and is sent as
                    // ageTicketParam on the retry.
                    callback.invoke(
                        AppLoginByPasswordAction.NeedAgeVerify(
                            ageGatePayload = responseAction.ageGatePayload,
                            ageGateTime = responseAction.ageGateTime,
                        ) { ageTicket ->
                            // retry the sign-in with the age verification ticket
                            appLoginByPassword(
                                username = username,
                                password = password,
                                loginType = loginType,
                                ageTicketParam = ageTicket,
                                callback = callback,
                            )
                        },
                    )
                }
                else -> {
                    // Any other ResponseAction ends the sign-in as a Failure. This includes
                    // NeedAgeVerifyOnThirdPartyRegistration, which only the third-party flow
                    // handles.
                    LogUtils.e(
                        logMessage = "Unexpected response action in appLoginByPassword",
                        module = Module.API,
                    )
                    callback.invoke(
                        AppLoginByPasswordAction.Failure(
                            AccountNetUnExpectedException(message = "Unexpected response action in appLoginByPassword"),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Maps a successful password sign-in response to the caller's action and stores the account on
     * success.
     */
    internal fun handleAppLoginByPasswordEntity(
        loginType: LoginType,
        username: String,
        entity: AppLoginByPasswordEntity,
        callback: (AppLoginByPasswordAction) -> Unit,
    ) {
        // The branch order decides the outcome. Reactivation is checked before email binding, and
        // an entity that needs both only produces NeedReactivate.
        if (entity.needReactive()) {
            LogUtils.i(
                logger = TAG,
                logMessage = "handleAppLoginByPasswordEntity, needReactive",
                code = "torvoVexNonUI/signIn/entity/entityReactivate",
                module = Module.API,
            )
            // A server answer that asks for reactivation is still reported as a sign-in failure
            // with -10000. Reactivation goes through reactivateAccount as a separate request.
            ReportUtils.reportSignInEndFailure(-10000)
            entity.reactivateActionTicket?.let {
                callback.invoke(
                    AppLoginByPasswordAction.NeedReactivate(
                        it,
                    ),
                )
            }
        } else if (entity.needBindEmail()) {
            LogUtils.i(
                logger = TAG,
                logMessage = "handleAppLoginByPasswordEntity, needBindEmail",
                code = "torvoVexNonUI/signIn/entity/entityBindEmail",
                module = Module.API,
            )
            val account = entity.toAccount(loginType) ?: run {
                LogUtils.e(
                    logger = TAG,
                    logMessage = "account is null in ${this.javaClass.simpleName}",
                    code = "torvoVexNonUI/signIn/entity/toAccountNull",
                    module = Module.API,
                )
                ReportUtils.reportSignInEndFailure(
                    -10000,
                )
                callback.invoke(
                    AppLoginByPasswordAction.Failure(
                        AccountNetUnExpectedException(message = "account is null in ${this.javaClass.simpleName}"),
                    ),
                )
                return
            }
            ReportUtils.reportSignInEndSuccess()
            // In the bind-email case the account is stored as current, and the username saved,
            // before the caller is asked to bind an email. The sign-in is already reported as a
            // success at this point.
            AccountManager.updateCurrentAccountAndSignInHistory(account)
            // The username is saved as the caller typed it, not in its encrypted form.
            AccountManager.saveLastSignedInUserName(username)
            entity.bindEmailActionTicket?.let {
                callback.invoke(
                    AppLoginByPasswordAction.NeedBindEmail(
                        account,
                        it,
                    ),
                )
            }
        } else {
            LogUtils.i(
                logger = TAG,
                logMessage = "handleAppLoginByPasswordEntity, no other actions needed",
                code = "torvoVexNonUI/signIn/entity/entitySuccess",
                module = Module.API,
            )
            ReportUtils.reportSignInEndSuccess()
            // A null toAccount result is logged, reported with -10000 and sent as a Failure, and
            // no account is stored.
            val account = entity.toAccount(loginType) ?: run {
                LogUtils.e(
                    logger = TAG,
                    logMessage = "account is null in ${this.javaClass.simpleName}",
                    code = "torvoVexNonUI/signIn/entity/toAccountNull",
                    module = Module.API,
                )
                ReportUtils.reportSignInEndFailure(
                    -10000,
                )
                callback.invoke(
                    AppLoginByPasswordAction.Failure(
                        AccountNetUnExpectedException(message = "account is null in ${this.javaClass.simpleName}"),
                    ),
                )
                return
            }
            // The account becomes current and the username is saved before callback runs, so the
            // caller already sees the signed-in state.
            AccountManager.updateCurrentAccountAndSignInHistory(account)
            AccountManager.saveLastSignedInUserName(username)
            callback.invoke(AppLoginByPasswordAction.Success(account))
        }
    }

    /**
     * @param thirdPartyToken 提供给 appLoginByThirdParty 接口的 token 参数
     * @param loginType [LoginType]
     * @param verifyParam 风控辅助的验证信息
     * @param realNameParam 实名辅助验证
     */
    fun appLoginByThirdParty(
        thirdPartyToken: String,
        loginType: LoginType,
        verifyParam: String? = null,
        realNameParam: String? = null,
        ageTicketParam: String? = null,
        callback: (action: AppLoginByThirdPartyAction) -> Unit,
    ) {
        // The event derived from loginType tags every report in this flow.
        val otherLoginInEvent = OtherLoginInEvent.fromLoginType(loginType)
        ReportUtils.reportOtherLoginApiCall(otherLoginInEvent)
        val service =
            HttpUtils.create(PassportApi::class.java, TorvoVexInfo.apiUrl) ?: run {
                ReportUtils.reportOtherLoginEndFailure(
                    otherLoginInEvent,
                    -10000,
                )
                LogUtils.e(
                    logMessage = "service is null in appLoginByThirdParty",
                    code = "torvoVexNonUI/service/null",
                    module = Module.API,
                )
                callback.invoke(
                    AppLoginByThirdPartyAction.Failure(
                        AccountSystemException(
                            -20002,
                            "sign in api service is null",
                        ),
                    ),
                )
                return
            }
        // The server receives loginType.name, the enum constant's name. Renaming a LoginType
        // constant changes the thirdparty_type value that is sent.
        val originBody = hashMapOf(
            "thirdparty_type" to loginType.name,
            "token" to thirdPartyToken,
        )

        // No aigis parameter or auto-test header is sent here. A NeedCaptcha response has no
        // branch in this flow, so it ends in the else branch as a Failure.
        val headerMap = RequestUtils.createHeaders(
            verifyParam = verifyParam,
            realNameParam = realNameParam,
            ageTicketParam = ageTicketParam,
        )
        service.appLoginByThirdParty(headerMap, RequestUtils.createSign(originBody), RequestUtils.createBody(originBody)).dispatchDefault().handleResponse { responseAction ->
            when (responseAction) {
                is ResponseAction.GetEntitySuccess -> {
                    val entity = responseAction.entity
                    // thirdPartyToken is passed on because the account is built from both the
                    // entity and the token.
                    handleAppLoginByThirdPartyEntity(loginType, thirdPartyToken, entity, callback)
                }
                is ResponseAction.Failure -> {
                    ReportUtils.reportOtherLoginEndFailure(
                        otherLoginInEvent,
                        responseAction.exception.code,
                    )
                    callback.invoke(AppLoginByThirdPartyAction.Failure(responseAction.exception))
                }
                is ResponseAction.NeedRiskVerify -> {
                    val verifyActionTicket = responseAction.verifyActionTicket
                    val displayableMsg = responseAction.displayableMsg
                    val verifyParams = responseAction.verifyParams
                    ReportUtils.reportOtherLoginRiskVerifyStart(otherLoginInEvent)
                    callback.invoke(
                        AppLoginByThirdPartyAction.NeedRiskVerify(
                            verifyActionTicket = verifyActionTicket,
                            displayableMsg = displayableMsg,
                        ) { flowRes ->
                            // retry the sign-in once the risk verification has passed
                            if (flowRes is RiskyVerifyAction.Success) {
                                // Only Success restarts the sign-in. Failure and Cancel end the
                                // flow without a further callback or report.
                                appLoginByThirdParty(
                                    thirdPartyToken = thirdPartyToken,
                                    loginType = loginType,
                                    verifyParam = verifyParams,
                                    callback = callback,
                                )
                            }
                        },
                    )
                }
                is ResponseAction.NeedRiskVerifyAigis -> {
                    val verifyActionTicket = responseAction.verifyActionTicket
                    val verifyParams = responseAction.verifyParams
                    RiskManager.startGeeTestVerify(
                        verifyActionTicket,
                        loginType.toRiskVerifyActionType(),
                        {
                            // The restart carries only verifyParams. Real-name and age-ticket
                            // parameters from earlier attempts are dropped.
                            appLoginByThirdParty(
                                thirdPartyToken = thirdPartyToken,
                                loginType = loginType,
                                verifyParam = verifyParams,
                                callback = callback,
                            )
                        },
                        {
                            callback.invoke(AppLoginByThirdPartyAction.Failure(it))
                        },
                    )
                }
                is ResponseAction.NeedProtectiveBan -> {
                    callback.invoke(
                        AppLoginByThirdPartyAction.NeedProtectiveBan(
                            responseAction.displayableMsg,
                        ),
                    )
                }
                is ResponseAction.NeedVietnamRealName -> {
                    val realNameParams = responseAction.realNameParams
                    ReportUtils.reportOtherLoginVNRealnameStart(otherLoginInEvent)
                    callback.invoke(
                        AppLoginByThirdPartyAction.NeedVietnamRealName(
                            realNameParams,
                        ) {
                            // retry the sign-in with the real-name parameters
                            appLoginByThirdParty(
                                thirdPartyToken = thirdPartyToken,
                                loginType = loginType,
                                realNameParam = realNameParams,
                                callback = callback,
                            )
                        },
                    )
                }
                is ResponseAction.NeedAccountBan -> {
                    callback.invoke(
                        AppLoginByThirdPartyAction.NeedAccountBan(
                            responseAction.displayableMsg,
                        ),
                    )
                }
                is ResponseAction.NeedAgeVerifyBan -> {
                    callback.invoke(
                        AppLoginByThirdPartyAction.NeedAgeVerifyBan(
                            responseAction.displayableMsg,
                        ),
                    )
                }
                is ResponseAction.NeedAgeVerify -> {
                    callback.invoke(
                        AppLoginByThirdPartyAction.NeedAgeVerify(
                            ageGatePayload = responseAction.ageGatePayload,
                            ageGateTime = responseAction.ageGateTime,
                        ) { ageTicket ->
                            // retry the sign-in with the age verification ticket
                            appLoginByThirdParty(
                                thirdPartyToken = thirdPartyToken,
                                loginType = loginType,
                                ageTicketParam = ageTicket,
                                callback = callback,
                            )
                        },
                    )
                }
                is ResponseAction.NeedAgeVerifyOnThirdPartyRegistration -> {
                    // This case exists only in the third-party flow. The retry sends the caller's
                    // ageTicket in the same way as NeedAgeVerify.
                    callback.invoke(
                        AppLoginByThirdPartyAction.NeedAgeVerifyOnThirdPartyRegistration(
                            ageGatePayload = responseAction.ageGatePayload,
                        ) { ageTicket ->
                            // retry the sign-in with the age verification ticket
                            appLoginByThirdParty(
                                thirdPartyToken = thirdPartyToken,
                                loginType = loginType,
                                ageTicketParam = ageTicket,
                                callback = callback,
                            )
                        },
                    )
                }
                else -> {
                    LogUtils.e(
                        logMessage = "Unexpected response action in appLoginByThirdParty",
                        module = Module.API,
                    )
                    callback.invoke(
                        AppLoginByThirdPartyAction.Failure(
                            AccountNetUnExpectedException(message = "Unexpected response action in appLoginByThirdParty"),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Maps a successful third-party response. It checks reactivation, then email binding, then
     * third-party binding, before treating the response as a plain success.
     */
    internal fun handleAppLoginByThirdPartyEntity(
        loginType: LoginType,
        thirdPartyToken: String,
        entity: AppLoginByThirdPartyEntity,
        callback: (AppLoginByThirdPartyAction) -> Unit,
    ) {
        val otherLoginInEvent = OtherLoginInEvent.fromLoginType(loginType)
        when {
            entity.needReactive() -> {
                ReportUtils.reportOtherLoginEndFailure(
                    otherLoginInEvent,
                    -10000,
                )
                entity.reactivateActionTicket?.let {
                    callback.invoke(AppLoginByThirdPartyAction.NeedReactivate(it))
                }
            }

            entity.needBindEmail() -> {
                val account = entity.toAccount(loginType, thirdPartyToken) ?: run {
                    ReportUtils.reportOtherLoginEndFailure(
                        otherLoginInEvent,
                        -10000,
                    )
                    callback.invoke(
                        AppLoginByThirdPartyAction.Failure(
                            AccountNetUnExpectedException(
                                message = "account is null in ${this.javaClass.simpleName}",
                            ),
                        ),
                    )
                    return
                }
                // Email binding is reported as bind-email-open, not as end of sign-in. The account
                // is still stored before the caller binds the email.
                ReportUtils.reportOtherLoginBindEmailOpen(otherLoginInEvent)
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                entity.bindEmailActionTicket?.let {
                    callback.invoke(
                        AppLoginByThirdPartyAction.NeedBindEmail(
                            account,
                            it,
                            isFromBindThirdPartyWithEmail = false,
                            isNewRegister = entity.actionType == "regist_by_third_party",
                        ),
                    )
                }
            }

            // No account is built or stored and no end report is made here. The caller only
            // receives the ticket to continue binding.
            entity.needBindThirdParty() -> {
                entity.bindThirdPartyActionTicket?.let {
                    callback.invoke(
                        AppLoginByThirdPartyAction.NeedBindThirdParty(
                            it,
                        ),
                    )
                }
            }

            else -> {
                val account = entity.toAccount(loginType, thirdPartyToken) ?: run {
                    ReportUtils.reportOtherLoginEndFailure(
                        otherLoginInEvent,
                        -10000,
                    )
                    callback.invoke(
                        AppLoginByThirdPartyAction.Failure(
                            AccountNetUnExpectedException(
                                message = "account is null in ${this.javaClass.simpleName}",
                            ),
                        ),
                    )
                    return
                }
                // This is true only when actionType equals "regist_by_third_party" exactly. Any
                // other value, including null, gives false.
                val isValidBindThirdParty =
                    entity.actionType == "regist_by_third_party"
                ReportUtils.reportOtherLoginEndSuccess(otherLoginInEvent)
                // The account is stored before callback runs. isValidBindThirdParty tells the
                // caller whether this sign-in registered the account.
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                callback.invoke(
                    AppLoginByThirdPartyAction.Success(
                        account,
                        isValidBindThirdParty,
                    ),
                )
            }
        }
    }

    /**
     * @param aigisParam 人机辅助验证信息
     * @param verifyParam 风控辅助的验证信息
     * @param realNameParam 实名辅助验证
     */
    fun appLoginByAuthTicket(
        authTicket: String,
        loginType: LoginType,
        aigisParam: String? = null,
        verifyParam: String? = null,
        realNameParam: String? = null,
        ageTicketParam: String? = null,
        callback: (action: AppLoginByAuthTicketAction) -> Unit,
    ) {
        val otherLoginInEvent = OtherLoginInEvent.fromLoginType(loginType)
        ReportUtils.reportOtherLoginApiCall(otherLoginInEvent)
        val service =
            HttpUtils.create(PassportApi::class.java, TorvoVexInfo.apiUrl) ?: run {
                LogUtils.e(
                    logMessage = "service is null in appLoginByAuthTicket",
                    code = "torvoVexNonUI/service/null",
                    module = Module.API,
                )
                callback.invoke(
                    AppLoginByAuthTicketAction.Failure(
                        AccountSystemException(
                            -20002,
                            "sign in api service is null",
                        ),
                    ),
                )
                return
            }
        // The auto-test header follows the same rule as in appLoginByPassword.
        val headers = hashMapOf<String, String>()
        if (SignInDebugHelper.closeCaptchaFlagProvider?.closeCaptchaFlag == true) {
            headers["x-rpc-auto_test"] = "true"
        }
        val headerMap = RequestUtils.createHeaders(
            aigisParam,
            verifyParam,
            realNameParam,
            ageTicketParam,
            headers,
        )
        // The ticket is sent as is, without the encryption used for passwords.
        val originBody = hashMapOf(
            "ticket" to authTicket,
        )
        service.appLoginByAuthTicket(headerMap, RequestUtils.createSign(originBody), RequestUtils.createBody(originBody)).dispatchDefault().handleResponse { responseAction ->
            when (responseAction) {
                is ResponseAction.GetEntitySuccess -> {
                    handleAppLoginByAuthTicketEntity(loginType, responseAction.entity, callback)
                }
                is ResponseAction.Failure -> {
                    ReportUtils.reportOtherLoginEndFailure(
                        otherLoginInEvent,
                        responseAction.exception.code,
                    )
                    callback.invoke(AppLoginByAuthTicketAction.Failure(responseAction.exception))
                }
                else -> {
                    callback.invoke(
                        AppLoginByAuthTicketAction.Failure(
                            AccountNetUnExpectedException(message = "Unexpected response action in appLoginByAuthTicket"),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Maps a successful auth-ticket response. Reactivation is checked before email binding, and
     * there is no third-party binding case.
     */
    internal fun handleAppLoginByAuthTicketEntity(
        loginType: LoginType,
        entity: AppLoginByAuthTicketEntity,
        callback: (action: AppLoginByAuthTicketAction) -> Unit,
    ) {
        val otherLoginInEvent = OtherLoginInEvent.fromLoginType(loginType)
        when {
            entity.needReactive() -> {
                ReportUtils.reportOtherLoginEndFailure(
                    otherLoginInEvent,
                    -10000,
                )
                entity.reactivateActionTicket?.let {
                    callback.invoke(AppLoginByAuthTicketAction.NeedReactivate(it))
                }
            }

            entity.needBindEmail() -> {
                val account = entity.toAccount(loginType) ?: run {
                    ReportUtils.reportOtherLoginEndFailure(
                        otherLoginInEvent,
                        -10000,
                    )
                    callback.invoke(
                        AppLoginByAuthTicketAction.Failure(
                            AccountNetUnExpectedException(
                                message = "account is null in ${this.javaClass.simpleName}",
                            ),
                        ),
                    )
                    return
                }
                ReportUtils.reportOtherLoginBindEmailOpen(otherLoginInEvent)
                // The account is stored as current before the caller binds the email.
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                entity.bindEmailActionTicket?.let {
                    callback.invoke(
                        AppLoginByAuthTicketAction.NeedBindEmail(
                            account,
                            it,
                        ),
                    )
                }
            }

            else -> {
                val account = entity.toAccount(loginType) ?: run {
                    ReportUtils.reportOtherLoginEndFailure(
                        otherLoginInEvent,
                        -10000,
                    )
                    callback.invoke(
                        AppLoginByAuthTicketAction.Failure(
                            AccountNetUnExpectedException(
                                message = "account is null in ${this.javaClass.simpleName}",
                            ),
                        ),
                    )
                    return
                }
                ReportUtils.reportOtherLoginEndSuccess(otherLoginInEvent)
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                callback.invoke(
                    AppLoginByAuthTicketAction.Success(
                        account,
                    ),
                )
            }
        }
    }

    /**
     * Reactivates an account using the ticket from a NeedReactivate action. Only a successful
     * response reports the end of reactivation.
     */
    fun reactivateAccount(
        reactivateActionTicket: String,
        loginType: LoginType,
        thirdPartyToken: String? = null,
        thirdPartySignInTime: Long? = null,
        verifyParam: String? = null,
        realNameParam: String? = null,
        callback: (action: ReactivateAccountAction) -> Unit,
    ) {
        val reportActionType = loginType.toRiskVerifyActionType().rawType
        ReportUtils.reportReactivateStart(reportActionType)
        val service = HttpUtils.create(
            PassportApi::class.java,
            TorvoVexInfo.apiUrl,
        ) ?: run {
            LogUtils.e(
                logMessage = "service is null in reactivateAccount",
                code = "torvoVexNonUI/service/null",
                module = Module.API,
            )
            callback.invoke(
                ReactivateAccountAction.Failure(
                    AccountSystemException(
                        -20002,
                        "sign in api service is null",
                    ),
                ),
            )
            return
        }

        // This header goes with every reactivation request. It is passed to createHeaders together
        // with the verify and real-name parameters.
        val headers = hashMapOf(
            "x-rpc-acc_reactivate" to "1",
        )

        val headerMap = RequestUtils.createHeaders(
            verifyParam = verifyParam,
            realNameParam = realNameParam,
            headers = headers,
        )

        val originBody = hashMapOf(
            "action_ticket" to reactivateActionTicket,
        )
        service.reactivateAccount(headerMap, RequestUtils.createSign(originBody), RequestUtils.createBody(originBody)).dispatchDefault().handleResponse {
            when (it) {
                is ResponseAction.GetEntitySuccess -> {
                    ReportUtils.reportReactivateEndSuccess(loginType.toRiskVerifyActionType().rawType)
                    callback.invoke(
                        ReactivateAccountAction.Success(),
                    )
                }
                is ResponseAction.ActionTicketInvalid -> {
                    // An invalid or expired ticket reaches the caller as AccountApiException
                    // -20104. The server message is used in both the message and the display text.
                    callback.invoke(
                        ReactivateAccountAction.Failure(
                            AccountApiException(
                                -20104,
                                "-3003 reactivate account ${it.displayableMsg}",
                                it.displayableMsg,
                            ),
                        ),
                    )
                }
                is ResponseAction.Failure -> {
                    // Other server failures are passed through unchanged.
                    callback.invoke(
                        ReactivateAccountAction.Failure(
                            it.exception,
                        ),
                    )
                }
                else -> {
                    LogUtils.e(
                        logMessage = "Unexpected response action in reactivateAccount",
                        module = Module.API,
                    )
                    callback.invoke(
                        ReactivateAccountAction.Failure(
                            AccountNetUnExpectedException(message = "Unexpected response action in reactivateAccount"),
                        ),
                    )
                }
            }
        }
    }
}
