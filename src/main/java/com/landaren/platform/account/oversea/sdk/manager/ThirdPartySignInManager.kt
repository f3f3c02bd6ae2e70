/*
 * Signs users in and registers them through a third-party provider token against the remote
 * account APIs. Each server response becomes one callback outcome plus a set of report events.
 * appLoginByThirdParty branches on the response body: a ban state, success (possibly needing
 * reactivation or binding), risk verification through a dialog, Vietnam real-name verification, or
 * a generic error. The reactivation and bind cases store tickets and the token in
 * AccountExtensionManager, and registerByThirdParty reads the bind ticket back from there, so a
 * bind response must come before registration. A successful sign-in or registration stores the
 * account through AccountManager before the callback fires.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.data.remote.api.PassportApi
import com.landaren.platform.account.oversea.sdk.data.remote.api.ThirdPartyApiService
import com.landaren.platform.account.oversea.sdk.data.remote.entity.RegisterByThirdPartyEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.thirdparty.ThirdPartySignInEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.thirdparty.toAccount
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.domain.model.RiskVerifyException
import com.landaren.platform.account.oversea.sdk.domain.model.toAccountNetException
import com.landaren.platform.account.oversea.sdk.internal.report.OtherLoginInEvent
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
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartyRegisterCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartySignInCallback

/**
 * 第三方登录管理类
 */
@Deprecated("This object is deprecated and will be removed in the future.")
object ThirdPartySignInManager {

    /**
     * 纯 app 第三方登录
     */
    fun appLoginByThirdParty(
        activity: Activity,
        thirdPartyType: ThirdPartyType,
        token: String,
        callback: IThirdPartySignInCallback? = null,
        verifyParam: String? = null,
        realNameParam: String? = null
    ) {
        // The type code is the value sent in the request body, and it is also reused to pick the
        // report event type and the login type stored for later steps.
        val thirdPartyTypeCode = thirdPartyType.typeCode
        // The type is mapped once, so every report call made during this attempt, including those
        // inside the nested lambdas, tags the same event type.
        val otherLoginEventThirdPartyType = OtherLoginInEvent.fromThirdPartyType(thirdPartyTypeCode)

        // This local helper closes over the event type. It is used on the missing-service path,
        // the protective-ban path, the generic-error path and the transport-error path.
        fun reportNetFailure(code: Int) {
            ReportUtils.reportOtherLoginEndFailure(
                type = otherLoginEventThirdPartyType,
                code = code
            )
        }

        // HttpUtils.create can return null, so the result is checked before any request or
        // API-call report is made.
        val service = HttpUtils.create(
            ThirdPartyApiService::class.java,
            TorvoVexInfo.apiUrl
        )

        // When the service is missing, the end failure is reported with -10000, the callback gets
        // -20002, and no request is sent, so the API-call event below is never reported for this
        // attempt.
        if (service == null) {
            reportNetFailure(-10000)
            LogUtils.e(
                message = "service is null in appLoginByThirdParty",
                eventName = "torvoVexNonUI/service/null",
                module = Module.API
            )
            callback?.onFailure(
                AccountSystemException(
                    code = -20002,
                    message = "third party sign in api service is null"
                )
            )

            return
        }

        // This is reached only when a service exists, and it marks the start of the network call.
        ReportUtils.reportOtherLoginApiCall(otherLoginEventThirdPartyType)

        // The same map feeds both createSign and createBody, so the signature covers exactly the
        // fields that are sent. A field added outside this map would not be signed.
        val bodyMap = hashMapOf<String, Any>(
            "thirdparty_type" to thirdPartyTypeCode,
            "token" to token
        )
        // realNameParam is non-null when this method calls itself after Vietnam real-name
        // verification. verifyParam is whatever risk-verification header the caller supplies, and
        // both go into the request headers.
        service.appLoginByThirdParty(
            headers = RequestUtils.createHeaders(
                verifyHeader = verifyParam,
                realNameReqHeader = realNameParam
            ),
            sign = RequestUtils.createSign(bodyMap),
            body = RequestUtils.createBody(bodyMap)
        ).dispatchDefault().subscribeNext(
            {
                // Conditions are tried in order and the first true one wins, so the ban checks
                // take priority over isSuccess. A null body fails every check and lands in the
                // else branch.
                when {
                    // A protective ban fails with -20110, using the server message when there is
                    // one and the fixed text otherwise.
                    it.body()?.needProtectiveBan() == true -> {
                        val responseEntity = it.body()
                        val message = responseEntity?.message

                        callback?.onFailure(
                            AccountApiException(
                                code = -20110,
                                message = message ?: "Due to protective ban, account needs reset password",
                                cause = message
                            )
                        )
                        // The end failure is reported after the callback has already been invoked.
                        reportNetFailure(-10000)
                    }

                    // An account ban fails with -20112. This branch sends no report event.
                    it.body()?.needAccountBan() == true -> {
                        val responseEntity = it.body()
                        val message = responseEntity?.message

                        callback?.onFailure(
                            AccountApiException(
                                code = -20112,
                                message = message
                                    ?: "Your HoYoverse account has been suspended",
                                cause = message
                            )
                        )
                    }

                    // If data is null, both entity?. checks below are false, so
                    // handleSignInSuccess receives null and fails with -20003.
                    it.body()?.isSuccess() == true -> {
                        val entity = it.body()?.data
                        // Reactivation is checked before binding, so if both flags are set, only
                        // the reactivation path runs.
                        if (entity?.needReactive() == true) {
                            // 账号被删除
                            handleReactive(
                                thirdPartyTypeCode = thirdPartyTypeCode,
                                reactivateActionTicket = entity.reactivateActionTicket,
                                thirdPartyToken = token,
                                callback = callback
                            )
                        } else if (entity?.needBindThirdParty() == true) {
                            // 登录成功但是需要绑定第三方账号，提示接入方绑定第三方账号
                            handleBindThirdParty(
                                thirdPartyTypeCode = thirdPartyTypeCode,
                                bindThirdPartyActionTicket = entity.bindThirdPartyActionTicket,
                                thirdPartyToken = token,
                                callback = callback
                            )
                        } else {
                            // This is the ordinary path: the account is built and stored, then
                            // checked for the email-binding requirement.
                            handleSignInSuccess(
                                entity = entity,
                                thirdPartyTypeCode = thirdPartyTypeCode,
                                thirdPartyToken = token,
                                callback = callback
                            )
                        }
                    }

                    // The new-device risk flag and the other-reason risk flag share the same
                    // header parsing and dialog flow.
                    it.body()?.needRiskVerifyNewDevice() == true || it.body()?.needRiskVerifyOtherReason() == true -> {
                        // 新设备 or 其它原因 风控

                        fun reportRiskVerifyEndSuccess() {
                            ReportUtils.reportOtherLoginRiskVerifyEndSuccess(otherLoginEventThirdPartyType)
                        }

                        fun reportRiskVerifyEndFailure() {
                            ReportUtils.reportOtherLoginRiskVerifyEndFailure(otherLoginEventThirdPartyType)
                        }

                        ReportUtils.reportOtherLoginRiskVerifyStart(otherLoginEventThirdPartyType)

                        // The x-rpc-verify response header carries the verification data, which is
                        // parsed into a ticket and a verify type.
                        val verifyHeader = it.headers()["x-rpc-verify"]

                        val verifyEntity =
                            RiskVerifyUtils.getRiskVerifyStrEntity(verifyHeader)

                        val ticket: String? = verifyEntity?.ticket
                        val type: Int? = verifyEntity?.verifyType

                        // Because && binds tighter than ||, this reads as ticket == null || (type
                        // is neither 1 nor 2). For example, ticket "t" with type 3 is rejected,
                        // and a null ticket with type 1 is also rejected, each with -20701.
                        if (ticket == null || type != 2 && type != 1) {
                            // 按照规范，此处的 ticket 和 verifyType 是必须存在的
                            callback?.onFailure(
                                RiskVerifyException(
                                    code = -20701,
                                    message = "Verify header is not valid for thirdparty sign in: $verifyHeader"
                                )
                            )

                            // 若验证头不合法，提前返回
                            return@subscribeNext
                        }

                        // Both types ask the user to confirm in a dialog before the risk
                        // verification continues with the same token and header.
                        if (type == 1 || type == 2) {
                            // onConfirm hands the original token, header, ticket and type to
                            // handleConfirmForRiskVerify, which carries the verification on from
                            // there.
                            fun onConfirm() {
                                handleConfirmForRiskVerify(
                                    activity = activity,
                                    thirdPartyType = thirdPartyType,
                                    thirdPartyToken = token,
                                    verifyHeader = verifyHeader,
                                    callback = callback,
                                    riskVerifyType = type,
                                    ticket = ticket
                                )
                            }
                            // The dialog scene is derived from the provider type, so each provider
                            // can map to its own risk-verification action.
                            val riskVerifyActionType = thirdPartyType.toRiskVerifyActionType()
                            // A missing server message becomes an empty dialog message rather than
                            // null.
                            val message = it.body()?.message ?: ""

                            // The current foreground activity is preferred, with the passed
                            // activity as a fallback. If torvoVexDialog is null, the safe call
                            // yields null, so the run block reports the end failure and fails with
                            // -20704. Confirm reports success before continuing, and cancel
                            // reports failure before handleOnDialogDismiss.
                            TorvoVexInfo.torvoVexDialog?.showRiskVerifyDialog(
                                scene = riskVerifyActionType,
                                activity = TorvoVexActivityManager.getCurrentActivity() ?: activity,
                                title = "Security Verification",
                                message = message,
                                onConfirmListener = { reportRiskVerifyEndSuccess();onConfirm() },
                                onCancelListener = {
                                    reportRiskVerifyEndFailure()
                                    handleOnDialogDismiss(callback)
                                }
                            ) ?: run {
                                reportRiskVerifyEndFailure()
                                callback?.onFailure(
                                    RiskVerifyException(
                                        code = -20704,
                                        message = "risk verify failed for null ITorvoVexDialog in appLoginByThirdParty()"
                                    )
                                )
                            }
                        }
                    }

                    // This branch is Vietnam real-name verification. Its start is reported before
                    // the header is checked, so the failure below still closes the event.
                    it.body()?.needVNRealname() == true -> {
                        // Vietnam 实名制
                        fun reportSuccessEvent() {
                            ReportUtils.reportOtherLoginVNRealnameEndSuccess(otherLoginEventThirdPartyType)
                        }

                        fun reportFailureEvent() {
                            ReportUtils.reportOtherLoginVNRealnameEndFailure(otherLoginEventThirdPartyType)
                        }

                        ReportUtils.reportOtherLoginVNRealnameStart(otherLoginEventThirdPartyType)

                        // The x-rpc-real_name header is the data passed to real-name verification.
                        // Both null and empty values stop the flow with -20107.
                        val extraInfo = it.headers()["x-rpc-real_name"]
                        if (extraInfo.isNullOrEmpty()) {
                            reportFailureEvent()
                            callback?.onFailure(
                                AccountSystemException(
                                    code = -20107,
                                    message = "vn realname required but action ticket is null or empty"
                                )
                            )

                            // 若未获取到实名信息，直接返回，不再执行实名流程
                            return@subscribeNext
                        }

                        // On success, the whole sign-in reruns with the same token and
                        // realNameParam set to this header value. verifyParam is not passed, so it
                        // is null on the retry. Errors from verification go to the callback
                        // unchanged.
                        RealnameManager.startVietnamRealName(
                            extraInfo,
                            {
                                reportSuccessEvent()
                                appLoginByThirdParty(
                                    activity = activity,
                                    thirdPartyType = thirdPartyType,
                                    token = token,
                                    callback = callback,
                                    realNameParam = extraInfo
                                )
                            },
                            { error ->
                                reportFailureEvent()
                                callback?.onFailure(error)
                            }
                        )
                    }

                    else -> {
                        // A present body fails with its own retCode. For example, retCode 5 with
                        // no message is reported as 5 and fails with "network err, retry please".
                        // A null body reports -10000 and fails with -20003.
                        val response = it.body()

                        reportNetFailure(response?.retCode ?: -10000)
                        callback?.onFailure(
                            response?.let {
                                AccountApiException(
                                    code = it.retCode,
                                    message = it.message ?: "network err, retry please",
                                    cause = it.message
                                )
                            } ?: AccountSystemException(
                                code = -20003,
                                message = "Body is null in reactivateAccount response"
                            )
                        )
                    }
                }
            },
            {
                // The second lambda handles errors raised while making or reading the call, not
                // server-side error codes.
                LogUtils.w(
                    message = "Exception in appLoginByThirdParty: $it",
                    eventName = "thirdLogin/appLoginByThirdParty/failed",
                    module = Module.API
                )
                reportNetFailure(-10000)
                // The throwable is converted with toAccountNetException, so callers get an account
                // error type instead of the raw exception.
                callback?.onFailure(it.toAccountNetException())
            })
    }

    /**
     * 第三方直接注册
     */
    fun registerByThirdParty(
        thirdPartyType: ThirdPartyType,
        thirdPartyToken: String,
        password: String?,
        callback: IThirdPartyRegisterCallback?
        ) {
        // The type code is not sent in the registration request. It is only used to build the
        // local account on success.
        val thirdPartyTypeCode = thirdPartyType.typeCode

        // This local factory returns the PassportApi service or null, mirroring the service
        // creation in the sign-in method.
        fun getPassportService(): PassportApi? {
            return HttpUtils.create(
                apiClass = PassportApi::class.java,
                baseUrl = TorvoVexInfo.apiUrl
            )
        }

        // The run block logs the problem, fails with -20002 and returns from registerByThirdParty
        // itself, so no request is sent.
        val api = getPassportService() ?: run {
            LogUtils.e(
                message = "service is null in registerByThirdParty",
                eventName = "thirdLogin/registerByThirdParty/failed",
                module = Module.API
            )
            callback?.onFailure(
                AccountSystemException(
                    code = -20002,
                    message = "third party sign in api service is null"
                )
            )
            return
        }

        // The ticket is read from memoryFields first and falls back to the standalone field.
        // handleBindThirdParty writes both. If neither is set, action_ticket is sent as null.
        val bindThirdPartyActionTicket = AccountExtensionManager.memoryFields?.bindThirdPartyActionTicket
            ?: AccountExtensionManager.bindThirdPartyActionTicket
        // The password is encrypted with the RSA public key before it is put in the body. A null
        // password stays null.
        val encryptedPassword = password?.let { pwd -> RSAUtils.encryptByPublicKey(pwd) }

        val headers = RequestUtils.createHeaders()
        // The values are typed Any? because the ticket and password may be null. token_type is
        // fixed at 1, and thirdPartyToken is not part of the body.
        val bodyMap = hashMapOf<String, Any?>(
            "action_ticket" to bindThirdPartyActionTicket,
            "password" to encryptedPassword,
            "token_type" to 1,
        )
        api.registerByThirdParty(
            headers,
            RequestUtils.createSign(bodyMap),
            RequestUtils.createBody(bodyMap)
        ).dispatchDefault().subscribeNext(
            {
                // When the body is null, the elvis on the let falls through to a -20003 failure.
                it.body()?.let { body ->
                    when {
                        // Success is checked before the weak-password code, and anything else
                        // becomes a generic API failure.
                        body.isSuccess() -> {
                            handleRegisterSuccess(
                                entity = body.data,
                                thirdPartyTypeCode = thirdPartyTypeCode,
                                thirdPartyToken = thirdPartyToken,
                                callback = callback
                            )
                        }

                        // A weak password fails with -20802, and the server message is kept as the
                        // cause.
                        body.needStrongPassword() -> {
                            callback?.onFailure(
                                AccountApiException(
                                    code = -20802,
                                    message = "registerByThirdParty failed because password is too weak",
                                    cause = body.message
                                )
                            )
                        }

                        else -> {
                            // Other failures are logged at info level, and the server retCode is
                            // passed on as the exception code.
                            LogUtils.i(
                                message = "registerByThirdParty failed: ${body.message}",
                                eventName = "thirdLogin/registerByThirdParty/failed",
                                module = Module.API
                            )
                            callback?.onFailure(
                                AccountApiException(
                                    code = body.retCode,
                                    message = "registerByThirdParty failed, code: ${body.retCode}, msg: ${body.message}",
                                    cause = body.message
                                )
                            )
                        }
                    }
                } ?: callback?.onFailure(
                    AccountSystemException(
                        code = -20003,
                        message = "Body is null in registerByThirdParty response"
                    )
                )
            },
            {
                LogUtils.w(
                    message = "Exception in registerByThirdParty: $it",
                    eventName = "thirdLogin/registerByThirdParty/failed",
                    module = Module.API
                )
                // Transport errors are converted the same way as in sign-in, but no report event
                // is sent here.
                callback?.onFailure(it.toAccountNetException())
            })

    }

    /**
     * 第三方登录成功后续处理
     */
    internal fun handleSignInSuccess(
        entity: ThirdPartySignInEntity?,
        thirdPartyTypeCode: String,
        thirdPartyToken: String,
        callback: IThirdPartySignInCallback?
    ) {
        // This runs when the entity is null or toAccount returns null. It reports an end failure
        // with -10000 and fails with -20003.
        fun onFailureForNullEntity() {
            LogUtils.e(
                message = "Failed to parse account from ThirdPartySignInEntity",
                eventName = "thirdLogin/appLoginByThirdParty/failed",
                module = Module.API
            )
            ReportUtils.reportOtherLoginEndFailure(
                OtherLoginInEvent.fromThirdPartyType(thirdPartyTypeCode),
                -10000
            )
            callback?.onFailure(
                AccountSystemException(
                    code = -20003,
                    message = "Failed to parse account from ThirdPartySignInEntity"
                )
            )
        }

        if (entity != null) {
            val account = entity.toAccount(
                loginType = thirdPartyTypeCode,
                thirdPartyToken = thirdPartyToken
            )
            if (account != null) {
                // The account is stored before the email check, so it becomes current even when
                // binding an email is still required.
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                handleBindEmail(
                    account = account,
                    thirdPartyTypeCode = thirdPartyTypeCode,
                    entity = entity,
                    callback = callback
                )
                return
            }
        }
        onFailureForNullEntity()
    }

    /**
     * 第三方注册成功后续处理
     */
    internal fun handleRegisterSuccess(
        entity: RegisterByThirdPartyEntity?,
        thirdPartyTypeCode: String,
        thirdPartyToken: String,
        callback: IThirdPartyRegisterCallback?
    ) {
        // Unlike the sign-in counterpart, this failure path logs and calls back without sending a
        // report event.
        fun onFailureForNullEntity() {
            LogUtils.e(
                message = "Failed to parse account from ThirdPartyRegisterEntity",
                eventName = "thirdLogin/registerByThirdParty/failed",
                module = Module.API
            )
            callback?.onFailure(
                AccountSystemException(
                    code = -20003,
                    message = "Failed to parse account from ThirdPartySignInEntity"
                )
            )
        }

        if (entity != null) {
            val account = entity.toAccount(
                loginType = thirdPartyTypeCode,
                thirdPartyToken = thirdPartyToken
            )
            if (account != null) {
                // The registered account is stored as the current account and added to sign-in
                // history before onSuccess is called.
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                callback?.onSuccess(account)
                return
            }
        }
        onFailureForNullEntity()
    }

    /**
     * This stores the login type, reactivation ticket, token and current time in memoryFields,
     * then fails with -20104 so the sign-in ends there.
     */
    internal fun handleReactive(
        thirdPartyTypeCode: String,
        reactivateActionTicket: String?,
        thirdPartyToken: String,
        callback: IThirdPartySignInCallback?
    ) {
        // Assigning a new MemoryFields replaces the whole object, so any bind ticket held in the
        // earlier memoryFields is dropped. The standalone bindThirdPartyActionTicket field keeps
        // its value.
        AccountExtensionManager.memoryFields = MemoryFields(
            loginType = LoginType.fromName(thirdPartyTypeCode),
            reactivateActionTicket = reactivateActionTicket,
            thirdPartyToken = thirdPartyToken,
            timestamp = System.currentTimeMillis()
        )
        ReportUtils.reportOtherLoginEndFailure(
            type = OtherLoginInEvent.fromThirdPartyType(thirdPartyTypeCode),
            code = -10000
        )
        callback?.onFailure(
            AccountApiException(
                code = -20104,
                message = "account deleting",
                cause = ""
            )
        )
    }

    /**
     * This writes the bind ticket to both the standalone field and memoryFields, which are the two
     * places registerByThirdParty reads it from, then fails with -20801.
     */
    internal fun handleBindThirdParty(
        thirdPartyTypeCode: String,
        bindThirdPartyActionTicket: String?,
        thirdPartyToken: String,
        callback: IThirdPartySignInCallback?
        ) {
        // The standalone field survives a later replacement of memoryFields, for example by
        // handleReactive.
        AccountExtensionManager.bindThirdPartyActionTicket = bindThirdPartyActionTicket
        AccountExtensionManager.memoryFields = MemoryFields(
            loginType = LoginType.fromName(thirdPartyTypeCode),
            bindThirdPartyActionTicket = bindThirdPartyActionTicket,
            thirdPartyToken = thirdPartyToken,
            timestamp = System.currentTimeMillis()
        )
        // The sign-in ends as a failure with -20801 even though the server call succeeded, so the
        // caller can take the bind or register path.
        callback?.onFailure(
            AccountApiException(
                code = -20801,
                message = "third party account needs to bind",
                cause = ""
            )
        )
    }

    private fun handleBindEmail(
        account: Account,
        thirdPartyTypeCode: String,
        entity: ThirdPartySignInEntity,
        callback: IThirdPartySignInCallback?
    ) {
        // Sign-in success is reported before the email check, so it is sent on both outcomes
        // below.
        ReportUtils.reportOtherLoginEndSuccess(OtherLoginInEvent.fromThirdPartyType(thirdPartyTypeCode))
        if (entity.needBindEmail()) {
            ReportUtils.reportOtherLoginBindEmailOpen(OtherLoginInEvent.fromThirdPartyType(thirdPartyTypeCode))
            // onNeedBindEmail is called only when the server supplied a non-null bind-email
            // ticket, and it passes false as its third argument.
            entity.bindEmailActionTicket?.let {
                callback?.onNeedBindEmail(account, it, false)
            }
        } else {
            // The second argument is true only when actionType equals "regist_by_third_party", and
            // false for any other value, including null.
            callback?.onSuccess(account, entity.actionType == "regist_by_third_party")
        }
    }
}
