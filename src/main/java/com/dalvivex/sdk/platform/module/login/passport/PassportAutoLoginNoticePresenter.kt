/*
 * Verifies a stored account during auto-login and sends each verification outcome to the right
 * screen, dialog or tracker call. Type 3 accounts go through a signed guest-login request on
 * mModel. Every other account goes through the passport platform's autoSignInVerify, whose result
 * may lead into loadTicket for age checks, into Vietnam real-name checks, or back to the account
 * screens through back2Account and back2AccountList. Each of the six methods first asks the
 * companion runtimeDirector whether its own index, 0 to 5, is redirected; if so, the call and its
 * arguments go to invocationDispatch instead of the local body. State shared with other classes
 * includes the inherited interfaceId, compositeSubscription and clickable, plus
 * LoginTrackerHelper.ageTicketId and PassportAgeInputPresenter.callback.
 */
package com.dalvivex.sdk.platform.module.login.passport

import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.module.platform.http.SimpleSubscriber
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.BridgeProxyUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeVerifyAction
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeVerifyWebViewAction
import com.landaren.platform.account.oversea.sdk.manager.callback.LoadTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenAction
import com.landaren.platform.account.oversea.sdk.manager.callback.VietnamRealNameAction
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.GuestLoginEntity
import com.dalvivex.sdk.platform.module.agegate.AgeGateLifecycleManager
import com.dalvivex.sdk.platform.module.login.AutoLoginNoticePresenter
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.module.other.passport.PassportAgeInputPresenter
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.torvovex.AccountManager
import com.torvovex.ErrorCodeMapping

class PassportAutoLoginNoticePresenter : AutoLoginNoticePresenter() {
    companion object {
        // Hotfix hook: when set, calls are redirected to the patch runtime
        @JvmField
        var runtimeDirector: RuntimeDirector? = null
    }

    override fun getFirstAccountEntity(): AccountEntity? {
        // The mutable companion field is copied into a local so Kotlin can smart-cast it after the
        // null check; the same pattern opens every method, each with its own index.
        val runtimeDirector = runtimeDirector
        return if (runtimeDirector != null &&
            runtimeDirector.isRedirect(0)
        ) {
            runtimeDirector.invocationDispatch(
                0,
                this,
                *ArrayHelper.EMPTY
            ) as AccountEntity?
        } else {
            AccountManager.getFirstAccountEntity(false)
        }
    }

    /**
     * Picks the guest path or the passport path from accountEntity.type; either way the result
     * arrives asynchronously, so the method returns before login finishes.
     */
    override fun startVerify(accountEntity: AccountEntity) {
        val runtimeDirector = runtimeDirector
        if (runtimeDirector != null &&
            runtimeDirector.isRedirect(1)
        ) {
            runtimeDirector.invocationDispatch(1, this, accountEntity)
        } else {
            val type = accountEntity.type
            if (type == 3) {
                // The header carries the client type and device id and the info map carries the
                // game version; completeSign turns both into the signed request body for
                // guestLogin.
                val header =
                    HashMap<String, Any>()
                header["client"] = SDKInfo.getClientType()
                header["device"] =
                    SdkConfig.getInstance().gameConfig.deviceId
                val info =
                    HashMap<String, Any>()
                info["g_version"] = SDKInfo.getCallerInfo().gameVersion
                val body =
                    HttpCompleteUtils.completeSign(header, info)
                val subGuestLogin =
                    mModel.guestLogin(body).subscribe(object : SimpleSubscriber<GuestLoginEntity>() {
                        // The guest account is saved before the loading UI closes and before
                        // loginResult, so the stored guest exists by the time the login result is
                        // reported.
                        override fun call(guestLoginEntity: GuestLoginEntity) {
                            val guestAccountInfo = guestLoginEntity.obtainGuest()
                            val guestAccountEntity =
                                AccountManager.toGuestAccountEntity(guestAccountInfo)
                            AccountManager.saveGuestAccount(guestAccountEntity)
                            ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
                            PassportLogUtil.i("login success. source: guest verify", path = "passport/login/guest")
                            LoginManager.getInstance().loginResult(
                                guestAccountInfo.uid,
                                guestAccountInfo.token,
                                true,
                                guestAccountInfo.country
                            )
                        }

                        // A failed guest login clears the current account and shows the account
                        // list directly, without the stored-account count check that
                        // back2AccountList makes.
                        override fun handleOnError(e: Throwable) {
                            PassportLogUtil.e("guest auto login error: " + e.message, path = "passport/login/guest")
                            AccountManager.clearCurrentAccount(false)
                            ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
                            ReplaceableUIManager
                                .getInterfaceEvent("Login.OverseaAccountListLogin")
                                .showUI()
                        }
                    })
                // The subscription is kept in the inherited compositeSubscription rather than
                // dropped.
                compositeSubscription.add(subGuestLogin)
            } else {
                // Tracking follows one pattern on this path: trackAutoLogin(2, eventType, 2) when
                // verification starts, 3 on success and 4 on each failure or back-out branch
                // below.
                val eventType = getAutoLoginEventType(type)
                MDKOSTracker.trackAutoLogin(2, eventType, 2)
                // When no platform is available, the failure UI is shown and the method returns,
                // so the safe call below only skips work if the platform disappears between the
                // two lookups.
                if (PassportOSHelper.passportPlatform() == null) {
                    PassportLogUtil.e(
                        "auto login passportPlatform is null",
                        path = "passport/login/verify/auto"
                    )
                    PassportLoginHelper.handleAutoLoginFailureUI(interfaceId)
                    return
                }
                // Any VerifyTokenAction subtype not listed here falls into the empty else branch
                // and leaves the UI unchanged.
                PassportOSHelper.passportPlatform()?.autoSignInVerify { action ->
                    when (action) {
                        is VerifyTokenAction.Success -> {
                            MDKOSTracker.trackAutoLogin(2, eventType, 3)
                            // afterLogin receives the account AccountManager now reports as
                            // current, not the accountEntity passed in.
                            PassportLoginManager.afterLogin(
                                AccountManager.getCurrentAccountEntity(),
                                interfaceId,
                                "verify",
                                loginType = eventType
                            )
                        }
                        is VerifyTokenAction.NeedAgeVerify -> {
                            MDKOSTracker.traceAgeGate(2, 1)
                            // The first lambda continues into loadTicket with the payload and the
                            // action's callback, reporting status 4 if the ticket load fails; the
                            // trailing lambda returns to the account list and reports status 4.
                            PassportDialogHelper.showAgeVerifyDialog(action.ageGateTime, {
                                loadTicket(
                                    action.ageGatePayload,
                                    {
                                        MDKOSTracker.trackAutoLogin(
                                            2,
                                            eventType,
                                            4
                                        )
                                    },
                                    action.callback, accountEntity
                                )
                            }) {
                                back2AccountList()
                                MDKOSTracker.trackAutoLogin(2, eventType, 4)
                            }
                        }
                        is VerifyTokenAction.NeedAgeVerifyBan -> {
                            // A banned age gate is reported to AgeGateLifecycleManager before the
                            // pending dialog, whose lambda returns to the account list.
                            AgeGateLifecycleManager.onAgeGateBlocked(accountEntity)
                            PassportDialogHelper.showMaPendingDialog({
                                back2AccountList()
                                MDKOSTracker.trackAutoLogin(2, eventType, 4)
                            })
                        }
                        is VerifyTokenAction.TokenInvalid -> {
                            MDKOSTracker.trackAutoLogin(2, eventType, 4)
                            PassportLogUtil.e(
                                "autoSignInVerify token invalid",
                                path = "passport/login/verify/auto"
                            )
                            ReplaceableUIManager.showToast(OSTools.getString("token_invalid"))
                            // An invalid token leads to the single-account login screen, not the
                            // account list.
                            back2Account()
                        }
                        is VerifyTokenAction.Failure -> {
                            val e = action.exception
                            MDKOSTracker.trackAutoLogin(2, eventType, 4)
                            PassportLogUtil.e(
                                "autoSignInVerify onFailure: " + e.code + " " + e.message,
                                path = "passport/login/verify/auto"
                            )
                            // A toast appears only when ErrorCodeMapping yields a message; unlike
                            // loadTicket, there is no fallback text here.
                            ErrorCodeMapping.exceptionToToastMessage(e)?.let { message ->
                                ReplaceableUIManager.showToast(message)
                            }
                            back2Account()
                        }
                        is VerifyTokenAction.NeedVietnamRealName -> {
                            // The first lambda reports Failure to the platform callback, returns
                            // to the login screen and tracks status 4; the second only reports
                            // Success and leaves navigation to the platform's next action.
                            PassportLoginManager.vietnamRealName(
                                action.realNameActionTicket,
                                {
                                    action.callback.invoke(VietnamRealNameAction.Failure)
                                    back2Account()
                                    MDKOSTracker.trackAutoLogin(2, eventType, 4)
                                },
                                {
                                    action.callback.invoke(VietnamRealNameAction.Success)
                                })
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Loads the age ticket for ageGatePayload and reacts to its status; callback receives the
     * final AgeVerifyAction, either directly or later through the age-input screen.
     */
    fun loadTicket(
        ageGatePayload: String,
        onLoadTicketFailureEventReport: () -> Unit,
        callback: (AgeVerifyAction) -> Unit,
        account: AccountEntity? = null
    ) {
        val runtimeDirector = runtimeDirector
        if (runtimeDirector != null &&
            runtimeDirector.isRedirect(2)
        ) {
            runtimeDirector.invocationDispatch(
                2, this,
                ageGatePayload, onLoadTicketFailureEventReport, callback, account
            )
        } else {
            PassportOSHelper.passportPlatform()?.loadTicket(
                ageGatePayload
            ) { action ->
                if (action is AgeTicketAction) {
                    // Every AgeTicketAction records its ticket id for the traceAgeGate calls
                    // below; LoadTicketAction.Failure does not update it, so trace 13 is sent
                    // without an id.
                    LoginTrackerHelper.ageTicketId = action.ageTicketData.ticketId
                }
                if (action is AgeTicketAction.BirthdayRequired) {
                    val ticketId = action.ageTicketData.ticketId
                    // The account is parked in SdkConfig and the callback in
                    // PassportAgeInputPresenter, so the date-picker flow can finish the
                    // verification after this lambda has returned.
                    SdkConfig.getInstance().tempAccountEntity = account
                    MDKOSRouter.goToAgeGateDatePicker(
                        null,
                        ageGatePayload,
                        ticketId
                    )
                    PassportAgeInputPresenter.callback = callback
                } else if (action is AgeTicketAction.BirthdayAllowed) {
                    // An allowed birthday completes at once with the ticket id, followed by trace
                    // code 11.
                    callback(
                        AgeVerifyAction.Success(action.ageTicketData.ticketId)
                    )
                    MDKOSTracker.traceAgeGate(
                        2,
                        11,
                        LoginTrackerHelper.ageTicketId
                    )
                } else if (action is AgeTicketAction.ParentPending
                    || action is AgeTicketAction.ParentRequired
                    || action is AgeTicketAction.RegisterNotAllowed
                    || action is AgeTicketAction.RegisterWithEmail
                ) {
                    // For the four blocking statuses the block is recorded, failure is reported
                    // through the caller's lambda and the age-verify web page opens; only its
                    // Close action returns to the account list.
                    AgeGateLifecycleManager.onAgeGateBlocked(account)
                    onLoadTicketFailureEventReport.invoke()
                    PassportLoginManager.ageVerifyWeb(
                        ageGatePayload
                    ) { webAction: AgeVerifyWebViewAction ->
                        if (webAction is AgeVerifyWebViewAction.Close) {
                            back2AccountList()
                        }
                    }
                    ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
                    MDKOSTracker.traceAgeGate(
                        2, 12,
                        LoginTrackerHelper.ageTicketId
                    )
                } else if (action is LoadTicketAction.Failure) {
                    val exception = action.exception
                    onLoadTicketFailureEventReport.invoke()
                    PassportLogUtil.e(
                        "PassportAccountLoginPresenter onFailure exception code: "
                            + exception.code + " exception message: " + exception.message,
                        path = "passport/login/pwd"
                    )
                    // When no mapped message exists, the localized "http_unknow_host" string is
                    // shown instead.
                    val message =
                        ErrorCodeMapping.exceptionToToastMessage(
                            exception
                        )
                            ?: MultiLangManager.getString("http_unknow_host")
                    ReplaceableUIManager.showToast(message)
                    back2AccountList()
                    MDKOSTracker.traceAgeGate(2, 13)
                }
            }
        }
    }

    /**
     * Closes the current interface and shows Login.OverseaAccountLogin; trackLogin(1, 1) fires
     * only when that event is a BridgeProxyUIEvent.
     */
    fun back2Account() {
        val runtimeDirector = runtimeDirector
        if (runtimeDirector != null &&
            runtimeDirector.isRedirect(3)
        ) {
            runtimeDirector.invocationDispatch(
                3,
                this,
                *ArrayHelper.EMPTY
            )
        } else {
            ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
            // The interface event is looked up a second time here, not reused from the line above.
            if (ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin") is BridgeProxyUIEvent) {
                MDKOSTracker.trackLogin(1, 1)
            }
        }
    }

    /**
     * Falls back to back2Account when no non-third-party accounts are stored; with a count of 2,
     * for example, the login status is cleared and the account list is shown instead.
     */
    fun back2AccountList() {
        val runtimeDirector = runtimeDirector
        if (runtimeDirector != null &&
            runtimeDirector.isRedirect(4)
        ) {
            runtimeDirector.invocationDispatch(
                4,
                this,
                *ArrayHelper.EMPTY
            )
        } else if (PassportOSHelper.getAccountListCountExcludeThirdParty() > 0) {
            ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
            PassportOSHelper.clearLoginStatus()
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
        } else {
            back2Account()
        }
    }

    /**
     * Hands the third-party login to PassportLoginHelper, with the tracker type derived from type
     * and autoLogin.
     */
    override fun thirdPartyLogin(
        type: Int,
        token: String,
        autoLogin: Boolean,
        account: AccountEntity?
    ) {
        val runtimeDirector = runtimeDirector
        if (runtimeDirector != null &&
            runtimeDirector.isRedirect(5)
        ) {
            runtimeDirector.invocationDispatch(
                5, this,
                type, token, autoLogin, account
            )
        } else {
            PassportLoginHelper.thirdPartyLogin(
                type,
                token,
                autoLogin,
                interfaceId,
                LoginTrackerHelper.getTrackerType(type, autoLogin),
                account,
                {
                    // This lambda makes the presenter clickable again after PassportLoginHelper
                    // invokes it.
                    clickable = true
                })
        }
    }
}
