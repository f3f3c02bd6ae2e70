package com.dalvivex.sdk.platform.module.login.passport

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.AuthData
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.callback.AppLoginByAuthTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.RiskyVerifyAction
import com.landaren.platform.account.oversea.sdk.manager.callback.VietnamRealNameAction
import com.landaren.platform.utilities.AESUtils
import com.landaren.platform.utilities.LifecycleIdHelper
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SchemeActivity
import com.dalvivex.sdk.platform.UIEventCoordinator
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.torvovex.AccountManager
import com.torvovex.ErrorCodeMapping

object AuthLoginManager {

    /**
     * Authing covers only the span between a launched request and the first callback that
     * handleHoYoLabScheme handles.
     */
    enum class AuthState {
        Other,
        Authing
    }

    /**
     * Set to Authing by openHoYoLab and set back to Other by each early return there.
     * handleHoYoLabScheme also resets it as soon as it accepts a callback, so a second callback
     * for the same request is rejected.
     */
    var authSate: AuthState = AuthState.Other
    /**
     * Passed to afterLogin on success. It keeps the value from the latest openHoYoLab call and is
     * empty before the first call.
     */
    private var uiInterfaceId: String = ""

    /**
     * Set to true when the auth deep-link listener fires; nothing in this object sets it back to
     * false.
     */
    var isHoYoLabDisplayed = false

    fun openHoYoLab(interfaceId: String) {
        // The state and interface id are stored first; each early return below resets the state,
        // so only a launched request accepts a later scheme callback and onLoginSuccess reports
        // to this interfaceId.
        authSate = AuthState.Authing
        uiInterfaceId = interfaceId

        // 20 is the login method code that is also passed as loginType to afterLogin. The second
        // argument marks the step: 10 at launch, 2 for a valid callback, 3 for success and 4 for
        // failure.
        MDKOSTracker.trackLogin(20, 10)

        val authorizedKey = PassportOSHelper.passportPlatform()?.communityAuthorizeKey()
        // This early return resets the state without calling trackLoginFailure, unlike the two
        // later early returns.
        if (authorizedKey.isNullOrEmpty()) {
            PassportLogUtil.e("AuthLoginManager, authorizedKey is null or empty")
            authSate = AuthState.Other
            return
        }
        val uri = Uri.parse("hoyolabauth://signin")
        // lifecycleId is checked again when the callback arrives. The last field is the current
        // time in milliseconds as a string.
        val authData = AuthData(
            SDKInfo.gameBiz(),
            LifecycleIdHelper.getLoginLifecycleId(),
            ComboApplication.getContext().packageName,
            authorizedKey,
            System.currentTimeMillis().toString()
        )
        PassportLogUtil.d("AuthLoginManager, openHoYoLab, uri: $uri")
        PassportLogUtil.d("AuthLoginManager, openHoYoLab, authData: $authData")

        val intent = Intent("android.intent.action.VIEW", uri)
        val bundle = Bundle()
        bundle.putSerializable("authData", authData)
        intent.putExtras(bundle)
        // On Android, FLAG_ACTIVITY_CLEAR_TASK takes effect only together with NEW_TASK and clears
        // any existing task of the target before it starts.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val activity = ComboApplication.getCurrentActivity()
        if (activity == null) {
            PassportLogUtil.i("AuthLoginManager, openHoYoLab, activity is null")
            authSate = AuthState.Other
            trackLoginFailure()
            return
        }

        // A null result means no installed activity handles the scheme, so the user gets an
        // install hint instead of a launch.
        if (intent.resolveActivity(activity.packageManager) == null) {
            PassportLogUtil.i("AuthLoginManager, openHoYoLab, resolveActivity is null")
            ReplaceableUIManager.showToast(OSTools.getString("check_hoyolab_installed"))
            authSate = AuthState.Other
            trackLoginFailure()
        } else {
            PassportLogUtil.i("AuthLoginManager, openHoYoLab start activity")
            val schemeActivity = SchemeActivity()
            // The listener is registered before startActivity, so it is in place when the external
            // app returns an "auth" deep link.
            schemeActivity.registerDeepLinkListener("auth") {
                isHoYoLabDisplayed = true; handleHoYoLabScheme(it)
            }
            activity.startActivity(intent)
        }
    }

    /**
     * 判断HoYoLab是否已经安装
     */
    fun isHoYoLabInstalled(): Boolean {
        // The scheme check matches openHoYoLab but sends no extras. The method returns false
        // whenever there is no current activity, even if a handler app is installed.
        val uri = Uri.parse("hoyolabauth://signin")
        val intent = Intent("android.intent.action.VIEW", uri)
        val activity = ComboApplication.getCurrentActivity()
        if (activity == null) {
            PassportLogUtil.e("AuthLoginManager, isHoYoLabInstalled, activity is null")
            return false
        }
        val result = (intent.resolveActivity(activity.packageManager) != null)
        PassportLogUtil.i("AuthLoginManager, isHoYoLabInstalled, result: $result")
        return result
    }

    /**
     * The checks run in a fixed order: auth state, host, actionTicket, lifecycleId. Each failure
     * shows the same toast and tracks a failure. The state is reset before the uri is validated,
     * so a malformed callback also ends the attempt and openHoYoLab must run again.
     */
    internal fun handleHoYoLabScheme(uri: Uri?) {
        if (authSate != AuthState.Authing) {
            PassportLogUtil.d("AuthLoginManager, auth state is not authing")
            ReplaceableUIManager.showToast(OSTools.getString("game_auth_failed"))
            trackLoginFailure()

            PassportLogUtil.e(
                "AuthLoginManager, auth state is not authing",
                path = "passport/login/auth"
            )
            return
        }
        authSate = AuthState.Other

        // Only a uri whose host is exactly "auth" passes; a null uri or any other host is
        // rejected.
        if (uri == null || uri.host != "auth") {
            PassportLogUtil.d("AuthLoginManager, uri is null")
            ReplaceableUIManager.showToast(OSTools.getString("game_auth_failed"))
            trackLoginFailure()

            PassportLogUtil.e(
                "AuthLoginManager, uri is null",
                path = "passport/login/auth"
            )
            return
        }

        val actionTicket = uri.getQueryParameter("actionTicket")
        if (actionTicket == null) {
            PassportLogUtil.d("AuthLoginManager, action ticket is null")
            ReplaceableUIManager.showToast(OSTools.getString("game_auth_failed"))
            trackLoginFailure()

            PassportLogUtil.e(
                "AuthLoginManager, action ticket is null",
                path = "passport/login/auth"
            )
            return
        }

        // Decryption runs before the lifecycle check, but the decrypted ticket is used only if
        // that check passes.
        val ticket = AESUtils.decrypt(actionTicket)

        // lifecycleId must match the one sent with the auth request.
        val lifecycleId = uri.getQueryParameter("lifecycleId")
        // The id is compared with the current value from LifecycleIdHelper. If that value changed
        // after the request was sent, the callback is rejected.
        if (lifecycleId == null || lifecycleId != LifecycleIdHelper.getLoginLifecycleId()) {
            PassportLogUtil.d("AuthLoginManager, lifecycleId is null")
            ReplaceableUIManager.showToast(OSTools.getString("game_auth_failed"))
            trackLoginFailure()

            PassportLogUtil.e(
                "AuthLoginManager, lifecycleId is null",
                path = "passport/login/auth"
            )
            return
        }

        MDKOSTracker.trackLogin(20, 2)

        loginWithAuthTicket(ticket)
    }

    /**
     * The progress indicator is shown before the request and hidden first thing in the result
     * callback, for every outcome.
     */
    private fun loginWithAuthTicket(ticket: String) {

        PassportLogUtil.d("AuthLoginManager, loginWithAuthTicket")
        val passportProgressHelper = PassportProgressHelper()
        passportProgressHelper.showProgressWithLoading(OSTools.getString("login_request"))

        PassportOSHelper.passportPlatform()?.appLoginByAuthTicket(ticket, LoginType.AUTHTICKET.COMMUNITY) {
            passportProgressHelper.hideProgressWithLoading()
            when (it) {
                is AppLoginByAuthTicketAction.Success -> {
                    onLoginSuccess()
                    PassportLogUtil.i("HoYoLab Auth Login Success", path = "passport/login/auth")
                }

                is AppLoginByAuthTicketAction.Failure -> {
                    trackLoginFailure()
                    PassportLogUtil.e(
                        "HoYoLab Auth Login Failure ${it.exception.code} ${it.exception.message}",
                        path = "passport/login/auth"
                    )

                    onLoginFailure(it.exception)
                }

                is AppLoginByAuthTicketAction.NeedAgeVerify -> {
                    MDKOSTracker.traceAgeGate(2, 1)
                    // The first lambda switches accounts by clearing the current one and showing
                    // the social login UI; the second shows the pending dialog.
                    PassportDialogHelper.showAgeVerifyDialog(it.ageGateTime, {
                        // 换账号
                        AccountManager.clearCurrentAccount(true)
                        ReplaceableUIManager.getInterfaceEvent("Login.SocialLogin").showUI()
                    }, {
                        // 确认
                        PassportDialogHelper.showMaPendingDialog {}
                    })
                }

                is AppLoginByAuthTicketAction.NeedAgeVerifyBan -> {
                    PassportDialogHelper.showMaPendingDialog {}
                }

                is AppLoginByAuthTicketAction.NeedAccountBan -> {
                    // Both ban outcomes track a failure and show a dialog with the server-provided
                    // message; only the protective ban offers an account switch.
                    trackLoginFailure()
                    PassportLogUtil.i("HoYoLab Auth Login NeedAccountBan", path = "passport/login/auth")
                    PassportDialogHelper.showAccountBanDialog(it.displayableMsg)
                }

                is AppLoginByAuthTicketAction.NeedProtectiveBan -> {
                    trackLoginFailure()
                    PassportLogUtil.i("HoYoLab Auth Login NeedProtectiveBan", path = "passport/login/auth")
                    PassportDialogHelper.showProtectiveBanDialog(it.displayableMsg, {
                        // 换账号
                        AccountManager.clearCurrentAccount(true)
                        ReplaceableUIManager.getInterfaceEvent("Login.SocialLogin").showUI()
                    })
                }

                is AppLoginByAuthTicketAction.NeedBindEmail -> {
                    PassportLogUtil.i("HoYoLab Auth Login NeedBindEmail", path = "passport/login/auth")
                    // Any close code leads to onLoginSuccess. Posting to the main looper runs it
                    // on the UI thread no matter which thread calls onClose.
                    PassportOSHelper.getPassportWebHelper()?.showBindEmailWeb(it.bindEmailActionTicket, true, object: IBindEmailCallback {
                        override fun onClose(code: Int) {
                            PassportLogUtil.i("HoYoLab Auth Login showBindEmailWeb onClose $code", path = "passport/login/pwd")
                            Handler(Looper.getMainLooper()).post {
                                onLoginSuccess()
                            }
                        }
                    })
                }

                is AppLoginByAuthTicketAction.NeedRiskVerify -> {
                    PassportLogUtil.i("HoYoLab Auth Login NeedRiskVerify", path = "passport/login/auth")
                    // The verification result goes back through it.callback. Only the failure path
                    // tracks a failure, and neither path calls onLoginSuccess here.
                    PassportLoginManager.riskyVerify(it.verifyActionTicket, RiskVerifyActionType.TYPE_AUTH_TICKET, { _ ->
                        it.callback.invoke(RiskyVerifyAction.Failure)
                        trackLoginFailure()
                    }, {
                        it.callback.invoke(RiskyVerifyAction.Success)
                    })
                }

                is AppLoginByAuthTicketAction.NeedReactivate -> {
                    trackLoginFailure()
                    PassportLogUtil.i("HoYoLab Auth Login Need Reactivate", path = "passport/login/auth")
                    // The stored reactivation info carries the community login type and ticket for
                    // the reactivation screen. The account is cleared with false, unlike the
                    // account-switch paths, which pass true.
                    PassportOSHelper.reactivateInfo = PassportOSHelper.ReactivateInfo(LoginType.AUTHTICKET.COMMUNITY, it.reactiveActionTicket)
                    UIEventCoordinator.instance.registerReactivationUIFlow()
                    AccountManager.clearCurrentAccount(false)
                    LoginTrackerHelper.setReactivateLoginType(1)
                    LoginTrackerHelper.setReactivateLoginMethod(20)
                    // The class name is passed as a string and tells the router which activity to
                    // use.
                    MDKOSRouter.gotoReactivateAccount("com.dalvivex.sdk.platform.module.login.AccountLoginActivity")
                }

                is AppLoginByAuthTicketAction.NeedVietnamRealName -> {
                    PassportLogUtil.i("HoYoLab Auth Login NeedVietnamRealName", path = "passport/login/auth")
                    // Like risk verification, both outcomes are reported through it.callback, and
                    // only failure tracks a failure.
                    PassportLoginManager.vietnamRealName(it.realNameActionTicket, { _ ->
                        it.callback.invoke(VietnamRealNameAction.Failure)
                        trackLoginFailure()
                    }, {
                        it.callback.invoke(VietnamRealNameAction.Success)
                    })
                }
            }
        }
    }

    /**
     * Tracks step 3, then hands the current account, the interface id stored by openHoYoLab and
     * the "auth" source to afterLogin.
     */
    internal fun onLoginSuccess() {
        MDKOSTracker.trackLogin(20, 3)

        PassportLoginManager.afterLogin(AccountManager.getCurrentAccountEntity(), uiInterfaceId, "auth", loginType = 20)
    }

    internal fun trackLoginFailure() {
        MDKOSTracker.trackLogin(20, 4)
    }

    /**
     * No toast appears when the exception is null or the mapping returns null.
     */
    internal fun onLoginFailure(exception: AccountException?) {
        exception?.let { ErrorCodeMapping.exceptionToToastMessage(it) }?.let {
            ReplaceableUIManager.showToast(it)
        }
    }
}
