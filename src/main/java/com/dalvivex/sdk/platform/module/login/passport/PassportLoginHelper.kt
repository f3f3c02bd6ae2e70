/*
 * Runs the passport login steps for the SDK: logging in an account picked from a saved-account
 * list (or logging a type 3 entity in again as a guest), logging in with a third-party token, and
 * resolving an age-gate ticket. The account-list, third-party and ticket calls each show a
 * PassportProgressHelper spinner, call the platform from PassportOSHelper.passportPlatform(), hide
 * the spinner when the callback arrives and then branch on the action type received. Successful
 * logins end in PassportLoginManager.afterLogin or LoginManager.loginResult. Failures clear the
 * current account in AccountManager, record a tracker event and may reopen the account-login UI
 * through handleAutoLoginFailureUI. Age-verification branches in both login paths lead into
 * loadTicket.
 */
package com.dalvivex.sdk.platform.module.login.passport

import android.os.Handler
import android.os.Looper
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.BridgeProxyUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.toRiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeVerifyAction
import com.landaren.platform.account.oversea.sdk.manager.callback.AppLoginByThirdPartyAction
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.LoadTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.RiskyVerifyAction
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenAction
import com.landaren.platform.account.oversea.sdk.manager.callback.VietnamRealNameAction
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.UIEventCoordinator
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.common.http.OverSeaProgressSubscriber
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.GuestLoginEntity
import com.dalvivex.sdk.platform.module.agegate.AgeGateLifecycleManager
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.module.other.passport.PassportAgeInputPresenter
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.torvovex.AccountManager
import com.torvovex.ErrorCodeMapping
import rx.Subscription
import rx.subscriptions.CompositeSubscription

/**
 * Holds no fields of its own; all state it reads or writes lives in AccountManager,
 * PassportOSHelper, SdkConfig, LoginTrackerHelper and PassportAgeInputPresenter.
 */
object PassportLoginHelper {
    /**
     * Logs in the entity chosen from an account list. Type 3 is sent to the guest login endpoint
     * with a signed device request; any other type has its stored token checked by
     * accountListSignInVerify. closePage runs only on guest success and on an invalid token, so
     * every other outcome leaves the list page open. compositeSubscription only ever receives the
     * guest request.
     */
    fun selectUIVerifyLogin(
        accountEntity: AccountEntity?,
        guestLoginModel: ApiContract.GuestLogin,
        compositeSubscription: CompositeSubscription,
        interfaceId: String?,
        closePage: () -> Unit,
    ) {
        // A null entity only logs; no page is closed and no login UI is shown.
        if (accountEntity == null) {
            PassportLogUtil.e("selectUi accountEntity is null", tag = "passport/login/verify/selectUI")
            return
        }
        // Set before the paths split, so tracking on both the guest path and the token path
        // carries the entity's country.
        LoginTrackerHelper.addCountryCommonParam(accountEntity.country)
        if (accountEntity.type == 3) {
            val guestParams = hashMapOf(
                "client" to SDKInfo.getClientType(),
                "device" to SdkConfig.getInstance().gameConfig.deviceId,
            )
            // g_version is not part of guestParams; it goes to completeSign as the separate extra
            // map, so only client and device are signed as request fields.
            val extraParams = mutableMapOf(
                "g_version" to SDKInfo.getCallerInfo().gameVersion
            )
            val signGuestParams = HttpCompleteUtils.completeSign(guestParams.toMutableMap(), extraParams)
            val subscribe: Subscription = guestLoginModel
                .guestLogin(signGuestParams)
                .subscribe(object : OverSeaProgressSubscriber<GuestLoginEntity>() {
                    // Closes the page first, then stores the returned guest token as the current
                    // guest account before loginResult reports uid, token, the true flag and
                    // country to LoginManager.
                    override fun call(t: GuestLoginEntity) {
                        closePage.invoke()
                        val guestLoginTokenEntity = t.obtainGuest()
                        AccountManager.saveGuestAccount(AccountManager.toGuestAccountEntity(guestLoginTokenEntity))
                        val selectUiLoginGuest = "passport/login/guest"
                        val selectUiSource = "guest select"
                        PassportLogUtil.i(
                            "login success. source: $selectUiSource",
                            tag = selectUiLoginGuest
                        )
                        LoginManager.getInstance().loginResult(
                            guestLoginTokenEntity.uid,
                            guestLoginTokenEntity.token,
                            true,
                            guestLoginTokenEntity.country
                        )
                    }

                    // On error this handler only logs and clears the current account; closePage is
                    // not called here, so the list page stays open.
                    override fun handleOnError(e: Throwable) {
                        val selectUiLoginGuest = "passport/login/guest"
                        PassportLogUtil.e("guest selectUi login error: ${e.message}", tag = selectUiLoginGuest)
                        AccountManager.clearCurrentAccount(false)
                    }
                })
            // Adding the request to the caller's CompositeSubscription means it is unsubscribed
            // when the caller unsubscribes that composite; the return skips the token-verify path
            // below.
            compositeSubscription.add(subscribe)
            return
        }
        // 校验托管本地token
        val plat = PassportOSHelper.passportPlatform()
        // Without a passport platform the token cannot be checked, so the full account-login UI is
        // shown on top of the still-open list page.
        if (plat == null) {
            PassportLogUtil.e("selectUi passportPlatform is null", tag = "passport/login/verify/selectUI")
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
            return
        }
        // The spinner is hidden at the top of the callback, so every branch below, including
        // dialogs, starts with it gone.
        val progressHelper = PassportProgressHelper()
        progressHelper.showProgressWithLoading()
        plat.accountListSignInVerify(accountEntity.uid) { action: VerifyTokenAction ->
            progressHelper.hideProgressWithLoading()
            when (action) {
                is VerifyTokenAction.Success -> {
                    MDKOSTracker.trackAccountList(5, accountEntity.uid)
                    val currentAccount = AccountManager.getCurrentAccountEntity()
                    // Passes the account AccountManager now holds as current, not the picked
                    // accountEntity, with loginType 2 and source "selectUi".
                    PassportLoginManager.afterLogin(
                        currentAccount,
                        interfaceId,
                        "selectUi",
                        loginType = 2
                    )
                }
                is VerifyTokenAction.TokenInvalid -> {
                    // An expired or rejected token shows a negative toast, closes the list and
                    // sends the user to the full account-login UI to sign in again.
                    PassportLogUtil.e("selectUi accountListSignInVerify, token invalid", tag = "passport/login/verify/selectUI")
                    MDKOSTracker.trackAccountList(
                        6,
                        accountEntity.uid
                    )
                    ReplaceableUIManager.showToast(
                        OSTools.getString("token_invalid"),
                        "negative",
                    )
                    closePage.invoke()
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                }
                is VerifyTokenAction.Failure -> {
                    // A general failure keeps the list open; a toast appears only when
                    // ErrorCodeMapping yields a message for the exception.
                    PassportLogUtil.e("selectUi accountListSignInVerify onFailure. ${action.exception.code} ${action.exception.message}", tag = "passport/login/verify/selectUI")

                    MDKOSTracker.trackAccountList(
                        6,
                        accountEntity.uid
                    )
                    ErrorCodeMapping.exceptionToToastMessage(action.exception)?.let { ReplaceableUIManager.showToast(it) }
                }
                is VerifyTokenAction.NeedVietnamRealName -> {
                    PassportLogUtil.i("selectUi accountListSignInVerify needVietnamRealName", tag = "passport/login/verify/selectUI")

                    // The platform's verify flow waits on action.callback: the first lambda
                    // reports Failure to it and tracks the failure, the second reports Success.
                    PassportLoginManager.vietnamRealName(
                        action.realNameActionTicket,
                        {
                            action.callback.invoke(VietnamRealNameAction.Failure)
                            MDKOSTracker.trackAccountList(
                                6,
                                accountEntity.uid
                            )
                        },
                        {
                            action.callback.invoke(VietnamRealNameAction.Success)
                        }
                    )
                }
                is VerifyTokenAction.NeedAgeVerify -> {
                    MDKOSTracker.traceAgeGate(2, 1)
                    // The first lambda given to the dialog fetches the age ticket for this payload
                    // and forwards action.callback so loadTicket can complete the pending
                    // verification; accountEntity is passed so a blocked outcome is tied to it.
                    // The second lambda only tracks a failure.
                    PassportDialogHelper.showAgeVerifyDialog(
                        action.ageGateTime,
                        {
                            loadTicket(
                                action.ageGatePayload,
                                {
                                    MDKOSTracker.trackAccountList(
                                        6,
                                        accountEntity.uid
                                    )
                                },
                                action.callback,
                                interfaceId = interfaceId,
                                account = accountEntity
                            )
                        },
                        {
                            MDKOSTracker.trackAccountList(
                                6,
                                accountEntity.uid
                            )
                        }
                    )
                }
                is VerifyTokenAction.NeedAgeVerifyBan -> {
                    // The entity is marked blocked before the dialog appears; the dialog's lambda
                    // tracks the failure and then hands the UI to handleNeedAgeVerifyBanUI with
                    // the caller's interfaceId.
                    AgeGateLifecycleManager.onAgeGateBlocked(accountEntity)
                    PassportDialogHelper.showMaPendingDialog {
                        MDKOSTracker.trackAccountList(
                            6,
                            accountEntity.uid
                        )
                        AgeGateLifecycleManager.handleNeedAgeVerifyBanUI(interfaceId)
                    }
                }
            }
        }
    }

    /**
     * Logs in with a token from a third-party sign-in. type selects the platform, trackType is
     * passed to every tracker call and to afterLogin, and autoLogin selects trackAutoLogin over
     * trackLogin and whether several failure branches reopen the login UI. onComplete runs on each
     * early return and otherwise as soon as the platform answers, before the result is handled.
     */
    fun thirdPartyLogin(
        type: Int,
        token: String,
        autoLogin: Boolean,
        interfaceId: String,
        trackType: Int,
        account: AccountEntity? = null,
        onComplete: () -> Unit,
    ) {
        PassportLogUtil.d("thirdPartyLogin $type $autoLogin")

        // For example, type 5 maps to LoginType.FACEBOOK; any type outside 4 to 6, such as 7,
        // gives null and the method returns below after onComplete, showing no UI.
        val platformType = when (type) {
            4 -> LoginType.GOOGLE
            5 -> LoginType.FACEBOOK
            6 -> LoginType.TWITTER
            else -> null
        }

        // The start event is recorded before the type and platform are checked, so it is written
        // even for the early returns below.
        if (autoLogin) {
            MDKOSTracker.trackAutoLogin(trackType, trackType, 2)
        } else {
            MDKOSTracker.trackLogin(trackType, 2)
        }

        // Local helpers capture trackType; the failure and success versions differ only in the
        // last tracker argument (4 and 3).
        fun trackLoginFailure(isAutoLogin: Boolean) {
            if (isAutoLogin) {
                MDKOSTracker.trackAutoLogin(trackType, trackType, 4)
            } else {
                MDKOSTracker.trackLogin(trackType, 4)
            }
        }

        fun trackLoginSuccess(isAutoLogin: Boolean) {
            if (isAutoLogin) {
                MDKOSTracker.trackAutoLogin(trackType, trackType, 3)
            } else {
                MDKOSTracker.trackLogin(trackType, 3)
            }
        }

        if (platformType == null) {
            PassportLogUtil.e("thirdPartyLogin platform is null", tag = "passport/login/third")
            onComplete.invoke()
            return
        }
        val pbp = PassportOSHelper.passportPlatform()
        // A missing platform reopens the login UI only for an auto-login; a manual login just
        // completes so the caller's own page stays as it is.
        if (pbp == null) {
            PassportLogUtil.e("thirdPartyLogin passportPlatform is null", tag = "passport/login/third")
            if (autoLogin) {
                handleAutoLoginFailureUI(interfaceId)
            }
            onComplete.invoke()
            return
        }
        val progressHelper = PassportProgressHelper()
        progressHelper.showProgressWithLoading(OSTools.getString("login_request"))
        // Hides the spinner and runs onComplete before branching, so the caller is released even
        // when a branch then opens a dialog, web page or route.
        pbp.appLoginByThirdParty(token, platformType) {
            progressHelper.hideProgressWithLoading()
            onComplete.invoke()
            when (it) {
                is AppLoginByThirdPartyAction.Success -> {
                    PassportLogUtil.d("thirdPartyLogin onSuccess")
                    trackLoginSuccess(autoLogin)
                    val currentAccount = AccountManager.getCurrentAccountEntity()
                    // Passes the platform's new-register flag and trackType on to afterLogin with
                    // source "third".
                    PassportLoginManager.afterLogin(
                        currentAccount,
                        interfaceId,
                        "third",
                        it.isNewRegister,
                        trackType
                    )
                }
                is AppLoginByThirdPartyAction.Failure -> {
                    // Unlike the missing-platform case, a failed login reopens the login UI for
                    // manual logins too; the toast is then shown through onLoginFailureToast.
                    val exception = it.exception

                    trackLoginFailure(autoLogin)
                    AccountManager.clearCurrentAccount(false)
                    handleAutoLoginFailureUI(interfaceId)
                    PassportLogUtil.e("thirdPartyLogin onFailure ${exception.code} ${exception.message}", tag = "passport/login/third")
                    onLoginFailureToast(exception)

                }
                is AppLoginByThirdPartyAction.NeedBindEmail -> {
                    // onClose counts the login as a success whatever bindResult holds, and posts
                    // afterLogin to the main looper instead of running it inside onClose. The it
                    // used inside onClose is the outer NeedBindEmail action, so isNewRegister
                    // comes from the login result.
                    PassportOSHelper.getPassportWebHelper()?.showBindEmailWeb(it.bindEmailActionTicket, false, object : IBindEmailCallback {
                        override fun onClose(bindResult: Int) {
                            PassportLogUtil.i("thirdPartyLogin showBindEmailWeb onClose $bindResult", tag = "passport/login/third")
                            trackLoginSuccess(autoLogin)
                            Handler(Looper.getMainLooper()).post {
                                val currentAccount = AccountManager.getCurrentAccountEntity()
                                PassportLoginManager.afterLogin(
                                    currentAccount,
                                    interfaceId,
                                    "third_bind",
                                    it.isNewRegister,
                                    trackType
                                )
                            }
                        }
                    })
                }
                is AppLoginByThirdPartyAction.NeedReactivate -> {
                    // Reactivation counts as a failed login: the account is cleared and the login
                    // UI reset, then the reactivation UI flow is registered and ReactivateInfo
                    // stores the platform type, ticket, original token and current time. The
                    // tracker's reactivate login type and method are also filled in before the
                    // route to the reactivate screen is called.
                    val reactivateTicket = it.reactiveActionTicket
                    val errorMsg = "thirdPartyLogin updateTicket reactivateActionTicket $reactivateTicket"
                    trackLoginFailure(autoLogin)
                    AccountManager.clearCurrentAccount(false)
                    handleAutoLoginFailureUI(interfaceId)
                    PassportLogUtil.i(errorMsg, tag = "passport/login/third")
                    // 注册UI
                    UIEventCoordinator.getInstance().registerReactivationUIFlow()
                    PassportOSHelper.reactivateInfo = (
                        PassportOSHelper.ReactivateInfo(
                            platformType, reactivateTicket, null, token, System.currentTimeMillis()
                        )
                    )
                    LoginTrackerHelper.setReactivateLoginType(LoginTrackerHelper.getTrackerType(type, false))
                    LoginTrackerHelper.setReactivateLoginMethod(trackType)
                    MDKOSRouter.gotoReactivateAccount("com.dalvivex.sdk.platform.module.login.AccountLoginActivity")
                }
                is AppLoginByThirdPartyAction.NeedProtectiveBan -> {
                    // Treated as a failed login; the protective-ban dialog gets the platform's
                    // message and a lambda that opens the forgot-password flow.
                    val displayableMsg = it.displayableMsg
                    trackLoginFailure(autoLogin)
                    AccountManager.clearCurrentAccount(false)
                    handleAutoLoginFailureUI(interfaceId)
                    PassportLogUtil.i("thirdPartyLogin protective ban displayableMsg: $displayableMsg", tag = "passport/login/third")
                    PassportDialogHelper.showProtectiveBanDialog(displayableMsg, {
                        PassportLoginManager.forgotPassword()
                    })
                }
                is AppLoginByThirdPartyAction.NeedAccountBan -> {
                    // Treated as a failed login; records the ban event and shows the platform's
                    // message in the account-ban dialog.
                    val displayableMsg = it.displayableMsg
                    trackLoginFailure(autoLogin)
                    AccountManager.clearCurrentAccount(false)
                    handleAutoLoginFailureUI(interfaceId)
                    PassportLogUtil.i("thirdPartyLogin account ban displayableMsg: $displayableMsg", tag = "passport/login/third")
                    MDKOSTracker.trackAccountBan(1)
                    PassportDialogHelper.showAccountBanDialog(displayableMsg)
                }
                is AppLoginByThirdPartyAction.NeedBindThirdParty -> {
                    // Handled as a plain failure: tracked, account cleared, login UI reset and an
                    // error logged, with no toast or dialog.
                    val errorMsg = "thirdPartyLogin NeedBindThirdParty, this should not happen in game side"
                    trackLoginFailure(autoLogin)
                    AccountManager.clearCurrentAccount(false)
                    handleAutoLoginFailureUI(interfaceId)
                    PassportLogUtil.e(errorMsg, tag = "passport/login/third")
                }
                is AppLoginByThirdPartyAction.NeedRiskVerify -> {
                    // The platform type is converted to the matching risk-verify type. On failure
                    // the platform callback gets Failure, the login UI reopens only for an
                    // auto-login and a failure is tracked; on success only the callback is
                    // informed.
                    PassportLogUtil.i("thirdPartyLogin needRiskVerify", tag = "passport/login/third")
                    PassportLoginManager.riskyVerify(
                        it.verifyActionTicket,
                        platformType.toRiskVerifyActionType(),
                        { _ ->
                            it.callback.invoke(RiskyVerifyAction.Failure)
                            if (autoLogin) {
                                handleAutoLoginFailureUI(interfaceId)
                            }
                            trackLoginFailure(autoLogin)
                        },
                        {
                            it.callback.invoke(RiskyVerifyAction.Success)
                        }
                    )
                }
                is AppLoginByThirdPartyAction.NeedAgeVerifyOnThirdPartyRegistration -> {
                    // Registration through a third party goes straight to loadTicket with no
                    // dialog and no account, so a blocked outcome there passes a null account to
                    // AgeGateLifecycleManager.
                    MDKOSTracker.traceAgeGate(2, 1)
                    loadTicket(
                        ageGatePayload = it.ageGatePayload,
                        onLoadTicketFailureEventReport = {
                            trackLoginFailure(autoLogin)
                        },
                        callback = it.callback,
                        interfaceId = interfaceId
                    )
                }

                is AppLoginByThirdPartyAction.NeedAgeVerify -> {
                    MDKOSTracker.traceAgeGate(2, 1)
                    // The first lambda fetches the age ticket and passes on the account argument,
                    // which is null unless the caller gave one; the second reopens the login UI
                    // for an auto-login and tracks a failure.
                    PassportDialogHelper.showAgeVerifyDialog(
                        it.ageGateTime,
                        {
                            loadTicket(
                                it.ageGatePayload,
                                {
                                    trackLoginFailure(autoLogin)
                                },
                                it.callback,
                                interfaceId = interfaceId,
                                account = account
                            )
                        },
                        {
                            if (autoLogin) {
                                handleAutoLoginFailureUI(interfaceId)
                            }
                            trackLoginFailure(autoLogin)
                        }
                    )
                }

                is AppLoginByThirdPartyAction.NeedAgeVerifyBan -> {
                    // account may be null here, since it defaults to null; the dialog's lambda
                    // then reopens the login UI for an auto-login and tracks a failure.
                    AgeGateLifecycleManager.onAgeGateBlocked(account)
                    PassportDialogHelper.showMaPendingDialog {
                        if (autoLogin) {
                            handleAutoLoginFailureUI(interfaceId)
                        }
                        trackLoginFailure(autoLogin)
                    }
                }

                is AppLoginByThirdPartyAction.NeedVietnamRealName -> {
                    PassportLogUtil.i("thirdPartyLogin needVietnamRealName", tag = "passport/login/third")
                    // Same pattern as the risk branch: failure reports Failure to the platform
                    // callback, reopens the login UI for an auto-login and tracks; success only
                    // reports Success.
                    PassportLoginManager.vietnamRealName(
                        it.realNameActionTicket,
                        { _ ->
                            it.callback.invoke(VietnamRealNameAction.Failure)
                            if (autoLogin) {
                                handleAutoLoginFailureUI(interfaceId)
                            }
                            trackLoginFailure(autoLogin)
                        },
                        {
                            it.callback.invoke(VietnamRealNameAction.Success)
                        }
                    )
                }
            }
        }
    }

    /**
     * Fetches the age ticket for an age-gate payload and acts on its outcome. Only BirthdayAllowed
     * invokes callback directly; BirthdayRequired stores it in PassportAgeInputPresenter.callback,
     * and the blocked and failure branches never invoke it. onLoadTicketFailureEventReport lets
     * each caller record its own failure event, and account is kept only for the birthday and
     * blocked branches.
     */
    fun loadTicket(
        ageGatePayload: String,
        onLoadTicketFailureEventReport: () -> Unit,
        callback: (AgeVerifyAction) -> Unit,
        interfaceId: String? = null,
        account: AccountEntity? = null
    ) {
        val progressHelper = PassportProgressHelper()
        progressHelper.showProgressWithLoading(OSTools.getString("login_request"))
        // The spinner is hidden first so the picker, toasts or web page in the branches below
        // appear without it.
        PassportOSHelper.passportPlatform()?.loadTicket(ageGatePayload) { action ->
            progressHelper.hideProgressWithLoading()
            // Stores the ticket id for any AgeTicketAction before branching, so the traceAgeGate
            // calls below report this ticket; actions that are not AgeTicketAction leave the
            // stored id unchanged.
            when (action) {
                is AgeTicketAction -> LoginTrackerHelper.ageTicketId = action.ageTicketData.ticketId
                else -> {}
            }
            when (action) {
                is AgeTicketAction.BirthdayRequired -> {
                    // The account is parked in SdkConfig.tempAccountEntity and callback in
                    // PassportAgeInputPresenter.callback before and after routing to the date
                    // picker, with the payload and ticket id, so this branch itself reports no
                    // result.
                    SdkConfig.getInstance().tempAccountEntity = account
                    MDKOSRouter.goToAgeGateDatePicker(
                        null,
                        ageGatePayload,
                        action.ageTicketData.ticketId
                    )
                    PassportAgeInputPresenter.callback = callback
                }

                is AgeTicketAction.BirthdayAllowed -> {
                    // Completes the pending verification with the ticket id, then records the
                    // age-gate trace with that same id.
                    callback.invoke(AgeVerifyAction.Success(action.ageTicketData.ticketId))
                    MDKOSTracker.traceAgeGate(
                        2,
                        11,
                        LoginTrackerHelper.ageTicketId,
                    )
                }

                is AgeTicketAction.ParentPending,
                is AgeTicketAction.ParentRequired,
                is AgeTicketAction.RegisterNotAllowed,
                is AgeTicketAction.RegisterWithEmail -> {
                    // These four outcomes are handled alike: the account is marked blocked, the
                    // ban UI is shown for interfaceId, the caller's failure event is reported and
                    // the age-verify web page is opened for the payload with an empty completion.
                    AgeGateLifecycleManager.onAgeGateBlocked(account)
                    AgeGateLifecycleManager.handleNeedAgeVerifyBanUI(interfaceId)
                    onLoadTicketFailureEventReport.invoke()
                    PassportLoginManager.ageVerifyWeb(ageGatePayload) { }
                    MDKOSTracker.traceAgeGate(
                        2,
                        12,
                        LoginTrackerHelper.ageTicketId,
                    )
                }

                is LoadTicketAction.Failure -> {
                    // A failed fetch reports the caller's failure event and shows the mapped
                    // message, falling back to the http_unknow_host string when ErrorCodeMapping
                    // returns null.
                    onLoadTicketFailureEventReport.invoke()
                    val exception = action.exception
                    PassportLogUtil.e("PassportAccountLoginPresenter onFailure exception code: ${exception.code} exception message: ${exception.message}", tag = "passport/login/pwd")
                    ReplaceableUIManager.showToast(ErrorCodeMapping.exceptionToToastMessage(exception) ?: MultiLangManager.getString("http_unknow_host"))
                    MDKOSTracker.traceAgeGate(2, 13)
                }
            }
        }
    }

    /**
     * Resets the UI after a failed login: closes the page for interfaceId, registers the login UI
     * flow before showing the account-login interface, and clears the current account. The
     * interface event is looked up again afterwards and a login event is tracked only when it is a
     * BridgeProxyUIEvent.
     */
    fun handleAutoLoginFailureUI(interfaceId: String) {
        // 关闭可能在后台的自动登录效果
        // 只需要闭对应登录的页面
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        // 注册UI
        UIEventCoordinator.getInstance().registerLoginUIFlow()
        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
        AccountManager.clearCurrentAccount(false)
        if (ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin") is BridgeProxyUIEvent) {
            MDKOSTracker.trackLogin(
                1,
                1
            )
        }
    }

    /**
     * Posts the toast to the main looper 300 ms later, after handleAutoLoginFailureUI has already
     * been asked to show the account-login UI; a null message from ErrorCodeMapping shows nothing.
     */
    private fun onLoginFailureToast(exception: AccountException) {
        Handler(Looper.getMainLooper()).postDelayed({
            ErrorCodeMapping.exceptionToToastMessage(exception)?.let { ReplaceableUIManager.showToast(it) }
        }, 300L)
    }
}
