/*
 * Runs the account-system login flow from one singleton. login() picks one of three screens:
 * loading with token verification, the saved-account list, or the plain account-login screen. The
 * email-register, forgot-password, Vietnam real-name, risk-verify and age-verify helpers open web
 * pages through PassportOSHelper's web helper and pass close and success results on to the
 * caller's lambdas. Any successful sign-in, including the auth-ticket login right after email
 * registration, ends in afterLogin, which reports the result to LoginManager and closes the login
 * screens. Each method and the register-autologin property first checks m__m, which can take the
 * call over instead.
 */
package com.dalvivex.sdk.platform.module.login.passport

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.module.platform.TokenInvalidAction
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.plugin.ui.BridgeProxyUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.utils.JSONHelper
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeVerifyWebViewAction
import com.landaren.platform.account.oversea.sdk.manager.callback.AppLoginByAuthTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IEmailRegisterCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IForgotPasswordCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.RiskyVerifyAction
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenAction
import com.landaren.platform.account.oversea.sdk.manager.callback.VietnamRealNameAction
import com.landaren.platform.utilities.LogRetentionHelper
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.coordinator.AccountLoginComboUIEvent
import com.dalvivex.sdk.platform.coordinator.CommonLoadingUIEvent
import com.dalvivex.sdk.platform.coordinator.SimpleLoadingUIEvent
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.agegate.AgeGateLifecycleManager
import com.dalvivex.sdk.platform.module.login.LoginCallbackParams
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.pluginui.selectaccount.SelectAccountComboUIEvent
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.torvovex.AccountManager

/**
 * 账号系统登录模块
 */
object PassportLoginManager {
    /**
     * When this is set and isRedirect returns true for a method's index (0 to 10 in this object),
     * that method gives its arguments to invocationDispatch, returns whatever it returns and skips
     * its own body. While it is null, every body runs normally.
     */
    @JvmField
    var m__m: RuntimeDirector? = null
    /**
     * 登录后的回调
     */
    fun afterLogin(
        accountEntity: AccountEntity?,
        uiInterfaceId: String?,
        source: String,
        isNewRegister: Boolean = false,
        loginType: Int
    ): Boolean {
        // Index 0 belongs to afterLogin. The dispatched result is cast to Boolean, so whatever
        // handles it must return one.
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            return runtimeDirector.invocationDispatch(
                0,
                this,
                *arrayOf(
                    accountEntity,
                    uiInterfaceId,
                    source,
                    isNewRegister,
                    loginType
                )
            ) as Boolean
        }
        // Unless LoginManager's logining flag is set, this returns false without touching any UI.
        // login() sets the flag before it shows any screen, and the log calls this case
        // reentrancy.
        if (!LoginManager.getInstance().logining) {
            PassportLogUtil.e("afterLogin login is reentrancy", tag = "passport/login/afterLogin")
            return false
        }

        // A null entity also returns false. This can happen when the register flow's
        // getCurrentAccountEntity() finds no current account.
        if (accountEntity == null) {
            PassportLogUtil.e("afterLogin accountEntity is null", tag = "passport/login/afterLogin")
            return false
        }

        PassportLogUtil.i("login success. source: $source", tag = "passport/login/afterLogin")

        // The third parameter is true only when the entity's type equals 3. loginType is passed as
        // its decimal string, so 24 becomes "24".
        LoginManager.getInstance().loginResult(
            LoginCallbackParams(
                accountEntity.uid,
                accountEntity.token,
                accountEntity.type == 3,
                accountEntity.country,
                isNewRegister,
                loginType.toString()
            )
        )
        // With no interface id the current SDK activity is finished. Otherwise only that
        // replaceable UI is closed.
        if (uiInterfaceId == null) {
            ComboApplication.finishCurrentSDKActivity()
        } else {
            ReplaceableUIManager.getInterfaceEvent(uiInterfaceId).closeUI()
        }
        // Both account-login screens are also closed unconditionally, so whichever one login()
        // opened does not stay visible after success.
        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").closeUI()
        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").closeUI()
        // The auth state is reset to Other just before returning true.
        AuthLoginManager.authSate = AuthState.Other
        return true
    }

    /**
     * 账号系统登录
     */
    fun login() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, this, *ArrayHelper.EMPTY)
            return
        }
        LogRetentionHelper.resetLrsag()
        PassportLogUtil.i("start passport sdk login", tag = "passport/login")
        // The whole screen choice runs inside the migrateAccountList callback, so the account list
        // is read only after migration hands control back.
        AccountManager.migrateAccountList {
            val account = AccountManager.getFirstAccountEntity(false)
            // The logining flag is set here, before any screen opens. afterLogin refuses to run
            // without it.
            LoginManager.getInstance().logining = true
            val hasCurrentAccount = AccountManager.getCurrentAccountEntity(false) != null

            // Screens are chosen in this order. A cached account plus a current account goes to
            // loading and verify. A cached account with at least one non-third-party entry goes to
            // the account list. Anything else, including an empty cache, falls through to the
            // plain login screen.
            if (account != null) {
                // 有缓存且存在当前账号，则展示加载页并校验登录态
                if (hasCurrentAccount) {
                    ReplaceableUIManager.getInterfaceEvent("Common.Loading").showUI()
                    // startVerify runs after the loading UI is shown, and the labelled return ends
                    // the lambda so no second screen opens.
                    CommonLoadingUIEvent.startVerify()
                    return@migrateAccountList
                }

                // 有非第三方的缓存账号，则展示登录选择页
                if (PassportOSHelper.getAccountListCountExcludeThirdParty() > 0) {
                    // prepareUI is called before showUI so the list screen has its data ready when
                    // it appears.
                    SelectAccountComboUIEvent.prepareUI()
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin")
                        .showUI()
                    return@migrateAccountList
                }
            }

            // 否则展示默认的账号登录页
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
            // Login tracking with (1, 1) is sent only when the login screen's event is a
            // BridgeProxyUIEvent.
            if (ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin") is BridgeProxyUIEvent) {
                MDKOSTracker.trackLogin(1, 1)
            }
        }
    }

    /**
     * Reads enable_register_autologin from the production config. It is true only when the value's
     * string form is exactly "true", so a missing key, "TRUE" or "1" all give false. Index 2.
     */
    private val isLoginAfterRegisterBoxEnabled: Boolean
        get() {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
                return runtimeDirector.invocationDispatch(2, this, *ArrayHelper.EMPTY) as Boolean
            }
            val isConfigEnabled = ConfigCenter.prodConfig().config
                .get("enable_register_autologin")
            return isConfigEnabled?.toString() == "true"
        }

    /**
     * 用于处理邮箱注册
     */
    fun emailRegister(uiInterfaceId: String?) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(3, this, *arrayOf(uiInterfaceId))
            return
        }
        PassportLogUtil.i("start emailRegister", tag = "passport/web/register")
        // Register tracking is sent with (1, 1) when the page opens and (1, 6) on success, both
        // tagged account_platform.
        MDKOSTracker.trackRegister(1, 1, "account_platform")
        // If the web helper is null, no page opens and neither callback runs, but the open event
        // has already been tracked.
        val passportWebHelper = PassportOSHelper.getPassportWebHelper()
        passportWebHelper?.showEmailRegisterWeb(object : IEmailRegisterCallback {
            // Closing the register page only logs; the caller gets no signal.
            override fun onClose(code: Int) {
                PassportLogUtil.d("emailRegister callback onClose code: $code")
            }

            override fun onSuccess(account: String, authTicket: String) {
                PassportLogUtil.i(
                    "emailRegister callback onSuccess account: $account",
                    tag = "passport/web/register"
                )
                MDKOSTracker.trackRegister(1, 6, "account_platform")
                // With autologin enabled, the fresh auth ticket signs the user in. Otherwise a
                // success toast shows and the account-login screen returns with the account filled
                // in.
                if (isLoginAfterRegisterBoxEnabled) {
                    PassportLogUtil.i(
                        "authLoginAfterRegister account: $account",
                        tag = "passport/login/loginAfterRegister"
                    )
                    authLoginAfterRegister(account, authTicket, uiInterfaceId)
                } else {
                    PassportLogUtil.i(
                        "skipLoginAfterRegister account: $account",
                        tag = "passport/login/loginAfterRegister"
                    )
                    ReplaceableUIManager.showToast(
                        OSTools.getString("tips_register_success"),
                        "positive"
                    )
                    // hasShowLogin true means a bridge login screen is refreshed but not shown
                    // again.
                    back2AccountLogin(account, true)
                }
            }
        })
    }

    /**
     * Logs in with the auth ticket from email registration behind a loading screen. It maps each
     * result of appLoginByAuthTicket to success, a return to the login screen, or a follow-up page
     * or dialog. Login tracking uses type 24 with step 2 on start, 3 on success and 4 on cancel.
     * Index 4.
     */
    private fun authLoginAfterRegister(account: String, ticket: String, uiInterfaceId: String?) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(4, this, *arrayOf(account, ticket, uiInterfaceId))
            return
        }
        // On success the current account is read again from AccountManager and passed to
        // afterLogin with source afterRegister and loginType 24. afterLogin returns false if that
        // account is null or no login is in progress.
        val onSuccess = {
            MDKOSTracker.trackLogin(24, 3)
            PassportLogUtil.i(
                "authLoginAfterRegister onSuccess",
                tag = "passport/login/loginAfterRegister"
            )
            afterLogin(
                AccountManager.getCurrentAccountEntity(),
                uiInterfaceId,
                source = "afterRegister",
                loginType = 24
            )
        }

        // Only records the cancel event. It returns Unit so it can be passed where a () -> Unit is
        // expected, as in the age-verify branches.
        val trackCancel = {
            MDKOSTracker.trackLogin(24, 4)
            Unit
        }

        // A failure still treats the registration as done. It tracks a cancel, shows the
        // register-success toast and reopens the login screen with the account filled in. The
        // exception may be null, and the log then prints null code and message.
        val onCancel = { exception: AccountException? ->
            trackCancel()
            PassportLogUtil.e(
                "authLoginAfterRegister onFailure account: $account code: ${exception?.code} msg: ${exception?.message}",
                tag = "passport/login/loginAfterRegister",
            )

            ReplaceableUIManager.showToast(
                OSTools.getString("tips_register_success"),
                "positive"
            )

            back2AccountLogin(account, true)

            Unit
        }

        MDKOSTracker.trackLogin(24, 2)

        // The login is posted to the main looper with a 300 ms delay, so this method returns
        // first. The loading screen and all result handling then run on the main thread.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                PassportLogUtil.d("authLoginAfterRegister")
                // A SimpleLoadingUIEvent is registered as the default before Common.Loading is
                // shown by name.
                ReplaceableUIManager.registerDefaultInterfaceImpl(SimpleLoadingUIEvent())
                ReplaceableUIManager.showUserInterface("Common.Loading")
                PassportOSHelper.passportPlatform()?.appLoginByAuthTicket(ticket, LoginType.AUTHTICKET.LOGIN_AFTER_REGISTER) {
                    // Every result closes Common.Loading first; the when below then handles each
                    // action subtype.
                    ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
                    when (it) {
                        is AppLoginByAuthTicketAction.Success -> {
                            onSuccess()
                        }
                        is AppLoginByAuthTicketAction.Failure -> {
                            onCancel(it.exception)
                        }
                        is AppLoginByAuthTicketAction.NeedReactivate -> {
                            PassportLogUtil.e(
                                "authLoginAfterRegister onNeedReactive",
                                tag = "passport/login/loginAfterRegister"
                            )
                            // A reactivation request is handled like a failure without an
                            // exception: toast, then back to login.
                            onCancel(
                                null
                            )
                        }
                        is AppLoginByAuthTicketAction.NeedVietnamRealName -> {
                            PassportLogUtil.i(
                                "authLoginAfterRegister onNeedVietnamRealName",
                                tag = "passport/login/loginAfterRegister"
                            )
                            // Real-name and risk verification report their outcome through the
                            // action's own callback, so the platform carries on with the login.
                            // Only the close path also tracks a cancel here.
                            vietnamRealName(
                                actionTicket = it.realNameActionTicket,
                                onCloseCallback = { _ ->
                                    it.callback.invoke(VietnamRealNameAction.Failure)
                                    trackCancel()
                                },
                                onSuccessCallback = {
                                    it.callback.invoke(VietnamRealNameAction.Success)
                                }
                            )
                        }
                        is AppLoginByAuthTicketAction.NeedProtectiveBan -> {
                            // A protective ban cancels the login and shows a dialog whose action
                            // opens forgotPassword with its defaults: an empty account and no
                            // callbacks.
                            trackCancel()

                            val msg = it.displayableMsg
                            PassportLogUtil.e(
                                "authLoginAfterRegister onNeedProtectiveBan",
                                tag = "passport/login/loginAfterRegister"
                            )

                            PassportDialogHelper.showProtectiveBanDialog(
                                msg,
                                { forgotPassword() }
                            )
                        }
                        is AppLoginByAuthTicketAction.NeedAccountBan -> {
                            // An account ban cancels the login and only shows a dialog with the
                            // displayable message.
                            trackCancel()

                            val msg = it.displayableMsg
                            PassportLogUtil.i(
                                "authLoginAfterRegister onNeedAccountBan",
                                tag = "passport/login/loginAfterRegister"
                            )
                            PassportDialogHelper.showAccountBanDialog(msg)
                        }
                        is AppLoginByAuthTicketAction.NeedRiskVerify -> {
                            PassportLogUtil.i(
                                "authLoginAfterRegister onNeedRiskVerify",
                                tag = "passport/login/loginAfterRegister"
                            )
                            val actionTicket = it.verifyActionTicket
                            // The risk-verify page is opened with TYPE_AUTH_TICKET, so its open,
                            // success and failure reports carry that type's rawType.
                            riskyVerify(
                                actionTicket, RiskVerifyActionType.TYPE_AUTH_TICKET,
                                onCloseCallback = { _ ->
                                    it.callback.invoke(RiskyVerifyAction.Failure)
                                    // 取消登陆
                                    trackCancel()
                                },
                                onSuccessCallback = {
                                    it.callback.invoke(RiskyVerifyAction.Success)
                                }
                            )
                        }
                        is AppLoginByAuthTicketAction.NeedBindEmail -> {
                            PassportLogUtil.e(
                                "authLoginAfterRegister onNeedBindEmail",
                                tag = "passport/login/loginAfterRegister"
                            )
                            // The bind-email page opens with true as its second argument. Whatever
                            // close code it returns, onSuccess is posted to the main looper and
                            // ends in afterLogin.
                            PassportOSHelper.getPassportWebHelper()?.showBindEmailWeb(
                                it.bindEmailActionTicket, true, object : IBindEmailCallback {
                                    override fun onClose(code: Int) {
                                        PassportLogUtil.i(
                                            "authLoginAfterRegister showBindEmailWeb onClose $code",
                                            tag = "passport/login/loginAfterRegister"
                                        )

                                        Handler(Looper.getMainLooper()).post {
                                            onSuccess()
                                        }
                                    }
                                }
                            )
                        }
                        is AppLoginByAuthTicketAction.NeedAgeVerify -> PassportDialogHelper.showAgeVerifyDialog(
                            it.ageGateTime,
                            {
                                // Confirming the age dialog hands the payload, trackCancel and the
                                // platform's callback to PassportLoginHelper.loadTicket. Declining
                                // the dialog runs trackCancel.
                                PassportLoginHelper.loadTicket(
                                    it.ageGatePayload,
                                    trackCancel,
                                    it.callback,
                                    uiInterfaceId
                                )
                            },
                            trackCancel
                        )
                        is AppLoginByAuthTicketAction.NeedAgeVerifyBan -> {
                            // An age-gate ban first notifies AgeGateLifecycleManager, then shows
                            // the pending dialog with trackCancel as its action.
                            AgeGateLifecycleManager.onAgeGateBlocked()
                            PassportDialogHelper.showMaPendingDialog(trackCancel)
                        }
                    }
                }
            }, 300L
        )
    }

    /**
     * 用于忘记密码
     */
    fun forgotPassword(
        account: String = "",
        onCloseCallback: ((Int) -> Unit)? = null,
        onSuccessCallback: (() -> Unit)? = null
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            runtimeDirector.invocationDispatch(
                5,
                this,
                *arrayOf(account, onCloseCallback, onSuccessCallback)
            )
            return
        }
        PassportLogUtil.i("start forgotPassword", tag = "passport/web/forgot")

        // Close codes go straight to onCloseCallback. A null web helper means neither callback
        // ever runs.
        PassportOSHelper.getPassportWebHelper()?.showForgotPasswordWeb(
            account,
            object : IForgotPasswordCallback {
                override fun onClose(code: Int) {
                    PassportLogUtil.d("forgotPassword callback onClose code: $code")
                    onCloseCallback?.invoke(code)
                }

                // Success tracks (0, 18) and runs onSuccessCallback before the toast. It then
                // returns to the login screen with the account the page reports, not the account
                // that was passed in.
                override fun onSuccess(account: String) {
                    PassportLogUtil.i(
                        "forgotPassword callback onSuccess account: $account",
                        tag = "passport/web/forgot"
                    )
                    MDKOSTracker.trackLogin(0, 18)
                    onSuccessCallback?.invoke()
                    ReplaceableUIManager.showToast(
                        OSTools.getString("change_password_success"),
                        "positive"
                    )
                    back2AccountLogin(account, true)
                }
            }
        )
    }

    /**
     * 越南实名认证
     */
    fun vietnamRealName(
        actionTicket: String,
        onCloseCallback: ((Int) -> Unit)? = null,
        onSuccessCallback: (() -> Unit)? = null
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            runtimeDirector.invocationDispatch(
                6,
                this,
                *arrayOf(actionTicket, onCloseCallback, onSuccessCallback)
            )
            return
        }
        PassportLogUtil.i("start vietnamRealName", tag = "passport/web/vnRealName")
        // Success and close are logged and forwarded to the optional lambdas. With a null web
        // helper nothing happens. Index 6.
        PassportOSHelper.getPassportWebHelper()?.showVNRealnameWeb(
            actionTicket, object : IVNRealnameCallback {
                override fun onSuccess() {
                    PassportLogUtil.i("vietnamRealName callback onSuccess", tag = "passport/web/vnRealName")
                    onSuccessCallback?.invoke()
                }

                override fun onClose(code: Int) {
                    PassportLogUtil.d("vietnamRealName callback onClose code: $code")
                    onCloseCallback?.invoke(code)
                }
            }
        )
    }

    /**
     * Opens the risk-verify page for an action ticket and reports open, success and failure events
     * keyed by actionType.rawType. Both onClose and onFailed pass their code to onCloseCallback.
     * Index 7.
     */
    fun riskyVerify(
        actionTicket: String,
        actionType: RiskVerifyActionType,
        onCloseCallback: ((Int) -> Unit)? = null,
        onSuccessCallback: (() -> Unit)? = null
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(7)) {
            runtimeDirector.invocationDispatch(
                7,
                this,
                *arrayOf(
                    actionTicket,
                    actionType,
                    onCloseCallback,
                    onSuccessCallback
                )
            )
            return
        }
        ReportUtils.reportRiskVerifyWebOpen(actionType.rawType)

        PassportOSHelper.getPassportWebHelper()?.showRiskVerifyWeb(
            actionTicket, actionType, object : IRiskVerifyCallback {
                override fun onVerifySuccess() {
                    ReportUtils.reportRiskVerifySuccess(actionType.rawType)
                    PassportLogUtil.i("riskyVerify callback onVerifySuccess", tag = "passport/login")
                    onSuccessCallback?.invoke()
                }

                override fun onClose(code: Int) {
                    ReportUtils.reportRiskVerifyFailure(actionType.rawType)
                    PassportLogUtil.d("riskyVerify callback onClose code: $code")
                    onCloseCallback?.invoke(code)
                }

                fun onFailed(code: Int, msg: String) {
                    ReportUtils.reportRiskVerifyFailure(actionType.rawType)
                    PassportLogUtil.d("riskyVerify callback onFailed code: $code msg: $msg")
                    onCloseCallback?.invoke(code)
                }
            }
        )
        // This report runs as soon as showRiskVerifyWeb returns, not from any of the page's
        // callbacks.
        ReportUtils.reportRiskVerifyClose(actionType.rawType)
    }

    /**
     * Passes the payload and callback straight to the web helper, so the callback only fires if
     * the helper is non-null. Index 8.
     */
    fun ageVerifyWeb(ageGatePayload: String, callback: (AgeVerifyWebViewAction) -> Unit) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(8)) {
            runtimeDirector.invocationDispatch(8, this, *arrayOf(ageGatePayload, callback))
            return
        }
        PassportOSHelper.getPassportWebHelper()?.showAgeVerifyWeb(ageGatePayload, callback)
    }

    /**
     * Returns to Login.OverseaAccountLogin with the given account filled in and the password
     * cleared. Index 9.
     */
    fun back2AccountLogin(account: String, hasShowLogin: Boolean) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(9)) {
            runtimeDirector.invocationDispatch(9, this, *arrayOf(account, hasShowLogin))
            return
        }
        // 返回账号登录页
        val curUIEvent = ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin")
        // On a bridge screen both input elements are edited in place and pushed together with
        // updateUI. showUI runs only when hasShowLogin is false, and every caller in this file
        // passes true.
        if (curUIEvent is BridgeProxyUIEvent) {
            // 若登录页为桥接页面，则直接刷新输入框
            val accountInput = curUIEvent.elementsManager()
                .getElement("Login.OverseaAccountLogin.AccountInput")
            accountInput.text = account
            val password = curUIEvent.elementsManager()
                .getElement("Login.OverseaAccountLogin.PasswordInput")
            password.text = ""

            curUIEvent.updateUI(mutableListOf(accountInput, password))
            if (!hasShowLogin) {
                curUIEvent.showUI()
            }
        } else {
            // Any other screen type is closed and reopened. The account travels in a Bundle under
            // the key username, set as the pending bundle before showUI.
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").closeUI()
            val bundle = Bundle()
            bundle.putString("username", account)
            AccountLoginComboUIEvent.setPendingBundle(bundle)
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
        }
    }

    /**
     * Returns JSON with the keys email, mobile, idcard and is_email_verify. All four values stay
     * empty strings when there is no current account or its type is 3. Index 10.
     */
    fun checkUserState(): String {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(10)) {
            return runtimeDirector.invocationDispatch(10, this, *ArrayHelper.EMPTY) as String
        }
        val map = HashMap<String, String>()
        map["email"] = ""
        map["mobile"] = ""
        map["idcard"] = ""
        map["is_email_verify"] = ""

        val entity = AccountManager.getCurrentAccountEntity(true)
        if (entity != null && entity.type != 3) {
            map["email"] = entity.notNullEmail
            map["mobile"] = entity.notNullMobile
            map["idcard"] = entity.notNullIdentityCard
            map["is_email_verify"] = entity.notNullEmailVerify
            // The returned string is built from the entity fields whatever the token check
            // reports. Only a TokenInvalid result does anything beyond logging: it calls
            // TokenInvalidAction with the current activity and the token_invalid text.
            PassportOSHelper.passportPlatform()
                ?.autoSignInVerify {
                    when (it) {
                        is VerifyTokenAction.Success -> {
                            PassportLogUtil.d("checkUserState autoSignInVerify onSuccess ${it.account}")
                        }
                        is VerifyTokenAction.Failure -> {
                            PassportLogUtil.e(
                                "checkUserState autoSignInVerify onFailure ${it.exception.code} ${it.exception.message}",
                                tag = "passport/login/verify/checkState"
                            )
                        }
                        is VerifyTokenAction.TokenInvalid -> {
                            PassportLogUtil.e(
                                "checkUserState autoSignInVerify token invalid",
                                tag = "passport/login/verify/checkState"
                            )
                            TokenInvalidAction.invoke(
                                ComboApplication.getCurrentActivity(),
                                OSTools.getString("token_invalid"), null
                            )
                        }
                        else -> {}
                    }
                }
        }
        return JSONHelper.toJSONString(map)
    }
}
