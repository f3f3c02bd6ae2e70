/*
 * Runs password and third-party login for the passport account screen. check validates the input,
 * shows a progress indicator, picks email or username login by whether the name contains "@", and
 * calls the passport platform's appLoginByPassword with the local onAction handler. onAction turns
 * each response variant into a UI flow: dialogs, reactivation, email binding, verification or a
 * toast. Failure paths end in trackLoginFailure, and success or email binding ends in the local
 * loginSuccess. Each method first checks the shared companion RuntimeDirector, and if it reports a
 * redirect for that method's index, the call is forwarded and the local body is skipped.
 */
package com.dalvivex.sdk.platform.module.login.passport

import android.os.Handler
import android.os.Looper
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.callback.AppLoginByPasswordAction
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.RiskyVerifyAction
import com.landaren.platform.account.oversea.sdk.manager.callback.VietnamRealNameAction
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.UIEventCoordinator
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.agegate.AgeGateLifecycleManager
import com.dalvivex.sdk.platform.module.login.AccountLoginPresenter
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.torvovex.AccountManager
import com.torvovex.ErrorCodeMapping

class PassportAccountLoginPresenter : AccountLoginPresenter() {
    /**
     * Hands off to PassportLoginHelper with the presenter's interfaceId and a tracker type derived
     * from type and autoLogin; the trailing lambda sets clickable back to true when the helper
     * invokes it.
     */
    override fun thirdPartyLogin(
        type: Int,
        token: String,
        autoLogin: Boolean,
        account: AccountEntity?
    ) {
        // Each method checks its own fixed redirect index (0 to 6 across this class), so the
        // director can tell which method is being forwarded.
        var runtimeDirector: RuntimeDirector? = PassportAccountLoginPresenter.m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(2, this, type, token, autoLogin, account)
            return
        }
        PassportLoginHelper.thirdPartyLogin(
            type,
            token,
            autoLogin,
            interfaceId,
            LoginTrackerHelper.getTrackerType(type, autoLogin),
            account
        ) {
            clickable = true
        }
    }

    /**
     * Without a redirect this override returns without doing anything; password login in this
     * class starts from check.
     */
    override fun login(username: String?, password: String?, id: String?, challegae: String?, seccode: String?, validate: String?) {
        var runtimeDirector: RuntimeDirector? = PassportAccountLoginPresenter.m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            runtimeDirector.invocationDispatch(5, this, username, password, id, challegae, seccode, validate)
            return
        }
    }

    /**
     * Like login, this does nothing unless the director redirects index 6.
     */
    override fun onSuccess(result: String?) {
        var runtimeDirector: RuntimeDirector? = PassportAccountLoginPresenter.m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            runtimeDirector.invocationDispatch(6, this, result)
            return
        }
    }

    override fun check(username: String?, password: String?) {
        var runtimeDirector: RuntimeDirector? = PassportAccountLoginPresenter.m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, username, password)
            return
        }
        PassportLogUtil.d("PassportAccountLoginPresenter check")
        // The call is recorded with (1, 2) before validation, so it is counted even when a field
        // is empty.
        MDKOSTracker.trackLogin(1, 2)
        // The username is checked first, so when both fields are empty only the username_empty
        // toast appears.
        if (username == null || username.length == 0) {
            ReplaceableUIManager.showToast(OSTools.getString("username_empty"), "negative")
            return
        }
        if (password == null || password.length == 0) {
            ReplaceableUIManager.showToast(OSTools.getString("password_empty"), "negative")
            return
        }

        // Finishes a successful password login for the account that is now current.
        fun loginSuccess() {
            val account: AccountEntity? = AccountManager.getCurrentAccountEntity()
            LoginTrackerHelper.addCountryCommonParam(if (account != null) account.country else null)
            MDKOSTracker.trackLogin(1, 3)
            PassportLoginManager.afterLogin(account, "Login.OverseaAccountLogin", "password", loginType = 1)
        }

        // The first step of onAction hides this progress, so every listed response clears it
        // before its own flow runs.
        val passportHelper = PassportProgressHelper()
        passportHelper.showProgressWithLoading(OSTools.getString("login_request"))
        // A name with "@" anywhere in it is sent as EMAIL, and any other name is sent as USERNAME;
        // the same type is saved later for reactivation.
        val type: LoginType.PASSWORD =
            if (username.contains("@")) LoginType.PASSWORD.EMAIL else LoginType.PASSWORD.USERNAME

        // A response that matches none of the branches below only hides the progress.
        fun onAction(resp: AppLoginByPasswordAction) {
            passportHelper.hideProgressWithLoading()
            if (resp is AppLoginByPasswordAction.Success) {
                PassportLogUtil.d("PassportAccountLoginPresenter onSuccess")
                loginSuccess()
            } else if (resp is AppLoginByPasswordAction.Failure) {
                val exception = resp.exception
                PassportLogUtil.e("PassportAccountLoginPresenter onFailure exception code: " + exception.code + " exception message: " + exception.message, path = "passport/login/pwd")
                onLoginFailure(exception)
                trackLoginFailure()
            } else if (resp is AppLoginByPasswordAction.NeedReactivate) {
                PassportLogUtil.i("PassportAccountLoginPresenter gotoReactivateAccount updateTicket ticket: " + resp.reactiveActionTicket, path = "passport/login/pwd")
                UIEventCoordinator.getInstance().registerReactivationUIFlow()
                AccountManager.clearCurrentAccount(false)
                PassportOSHelper.reactivateInfo = (
                    PassportOSHelper.ReactivateInfo(
                        type,
                        resp.reactiveActionTicket,
                        username
                    )
                )
                LoginTrackerHelper.setReactivateLoginType(1)
                LoginTrackerHelper.setReactivateLoginMethod(1)
                MDKOSRouter.gotoReactivateAccount("com.dalvivex.sdk.platform.module.login.AccountLoginActivity")
                trackLoginFailure()
            } else if (resp is AppLoginByPasswordAction.NeedAccountBan) {
                PassportLogUtil.i("PassportAccountLoginPresenter account ban displayableMsg: " + resp.displayableMsg, path = "passport/login/third")
                PassportDialogHelper.showAccountBanDialog(resp.displayableMsg)
                trackLoginFailure()
            } else if (resp is AppLoginByPasswordAction.NeedBindEmail) {
                PassportOSHelper.getPassportWebHelper()?.showBindEmailWeb(resp.bindEmailActionTicket, true, object : IBindEmailCallback {
                    override fun onClose(code: Int) {
                        PassportLogUtil.i("PassportAccountLoginPresenter showBindEmailWeb onClose " + code, path = "passport/login/pwd")
                        Handler(Looper.getMainLooper()).post {
                            loginSuccess();
                        }
                    }
                })
            } else if (resp is AppLoginByPasswordAction.NeedProtectiveBan) {
                PassportLogUtil.i("PassportAccountLoginPresenter protective ban displayableMsg: " + resp.displayableMsg, path = "passport/login/pwd")
                PassportDialogHelper.showProtectiveBanDialog(
                    resp.displayableMsg,
                    {
                        PassportLoginManager.forgotPassword(username);
                    }
                )
                trackLoginFailure()
            } else if (resp is AppLoginByPasswordAction.NeedSetPassword) {
                PassportLogUtil.i("PassportAccountLoginPresenter need set passworddisplayableMsg: " + resp.displayableMsg, path = "passport/login/pwd")
                PassportLoginManager.forgotPassword(username)
                trackLoginFailure()
            } else if (resp is AppLoginByPasswordAction.NeedRiskVerify) {
                PassportLoginManager.riskyVerify(resp.verifyActionTicket, RiskVerifyActionType.TYPE_PWD_ACCOUNT, {
                    resp.callback.invoke(RiskyVerifyAction.Failure)
                    trackLoginFailure()
                }, {
                    resp.callback.invoke(RiskyVerifyAction.Success)
                })
            } else if (resp is AppLoginByPasswordAction.NeedVietnamRealName) {
                PassportLoginManager.vietnamRealName(resp.realNameActionTicket, {
                    resp.callback.invoke(VietnamRealNameAction.Failure)
                    trackLoginFailure()
                }, {
                    resp.callback.invoke(VietnamRealNameAction.Success);
                })
            } else if (resp is AppLoginByPasswordAction.WrongAccountPassword) {
                trackLoginFailure();
                ReplaceableUIManager.showToast(resp.displayableMsg)
            } else if (resp is AppLoginByPasswordAction.NeedAgeVerify) {
                MDKOSTracker.traceAgeGate(2, 1)
                PassportDialogHelper.showAgeVerifyDialog(resp.ageGateTime, {
                    PassportLoginHelper.loadTicket(resp.ageGatePayload, {
                        trackLoginFailure();
                    }, resp.callback, this.interfaceId)
                }, {
                    trackLoginFailure()
                })
            } else if (resp is AppLoginByPasswordAction.NeedAgeVerifyBan) {
                AgeGateLifecycleManager.onAgeGateBlocked()
                PassportDialogHelper.showMaPendingDialog {
                    trackLoginFailure();
                }
            }
        }
        // onAction is passed as a function reference for the platform to report the outcome; if
        // passportPlatform() returns null, no request is made.
        PassportOSHelper.passportPlatform()?.appLoginByPassword(username, password, type, ::onAction)
    }

    /**
     * The entity is turned into a guest entity before saving; the if/else here has the same effect
     * as the early return used elsewhere.
     */
    override fun saveGuestAccountEntity(account: AccountEntity) {
        var runtimeDirector: RuntimeDirector? = PassportAccountLoginPresenter.m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(4, this, account)
        } else {
            AccountManager.saveGuestAccount(AccountManager.toGuestAccountEntity(account))
        }
    }

    /**
     * Records (1, 4) to pair with the (1, 2) and (1, 3) calls in check; the redirect passes
     * ArrayHelper.EMPTY because this method takes no arguments.
     */
    internal fun trackLoginFailure() {
        var runtimeDirector: RuntimeDirector? = PassportAccountLoginPresenter.m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, this, ArrayHelper.EMPTY)
        } else {
            MDKOSTracker.trackLogin(1, 4)
        }
    }

    /**
     * A null exception, or one that ErrorCodeMapping maps to no message, shows no toast.
     */
    internal fun onLoginFailure(e: AccountException?) {
        var runtimeDirector: RuntimeDirector? = PassportAccountLoginPresenter.m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(3, this, e)
            return
        }
        val toastMessage = e?.let { ErrorCodeMapping.exceptionToToastMessage(it) }
        if (toastMessage != null) {
            ReplaceableUIManager.showToast(toastMessage)
        }
    }

    /**
     * Because it lives in the companion, a single director is shared by every instance of this
     * presenter.
     */
    companion object {
        // Hotfix hook; when set, redirected methods are dispatched to the patch.
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
