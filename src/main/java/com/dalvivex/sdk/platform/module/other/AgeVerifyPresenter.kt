/*
 * Fetches an age-gate ticket through the model, has AgeValidator check the response headers and
 * body, and then routes the login flow by the ticket status. A valid ticket can lead to the
 * birth-date picker, to finishing the login, or to opening a web page and blocking; any other
 * result falls back to an account login screen. The call order is loadTicket, then the
 * subscriber's call0, then the processor's continue callback, then onLoadTicketContinue, and
 * sometimes openUrl. Each of these methods first asks its runtimeDirector hook whether its index
 * is redirected, and if so dispatches to it and returns. The presenter hook is shared through the
 * companion.
 */
package com.dalvivex.sdk.platform.module.other

import com.landaRen.support.http.APIException
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.common.http.AgeGateLoginProgressSubscriber
import com.dalvivex.sdk.platform.common.mvp.BaseMvpPresenter
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.module.agegate.AgeGateLifecycleManager
import com.dalvivex.sdk.platform.module.agegate.AgeValidator
import com.dalvivex.sdk.platform.module.agegate.IAgeLoginTicketProcessor
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker

import okhttp3.Headers

import rx.Subscription

class AgeVerifyPresenter(activity: AgeVerifyActivity) :
    BaseMvpPresenter<AgeVerifyActivity, AgeVerifyModel>(activity, AgeVerifyModel()) {
    fun loadTicket(payload: String) {
        runtimeDirector?.let {
            // Index 0 selects loadTicket in the presenter hook; onLoadTicketContinue uses 1 and
            // openUrl uses 2, while the inner subscriber and processor count their own indices
            // from 0.
            if (it.isRedirect(0)) {
                it.invocationDispatch(0, this, payload)
                return
            }
        }
        val subscription: Subscription = mModel.ageLoadTicket(payload)
            .subscribe(object : AgeGateLoginProgressSubscriber<AgeTicketEntity>() {
                // Hotfix hook of this subscriber; when set, calls are redirected to the patch
                var runtimeDirector: RuntimeDirector? = null

                // The headers and the body go to AgeValidator together, so the processor's two
                // callbacks, not this method, decide between continuing and failing.
                override fun call0(t: BaseResponse<AgeTicketEntity>, headers: Headers) {
                    runtimeDirector?.let {
                        if (it.isRedirect(0)) {
                            it.invocationDispatch(0, this, t, headers)
                            return
                        }
                    }
                    AgeValidator.ageCheckTicket(headers, t,
                        object : IAgeLoginTicketProcessor {
                            // Hotfix hook of this processor; when set, calls are redirected to the patch
                            var runtimeDirector: RuntimeDirector? = null

                            // This callback uses the payload and the response captured from the
                            // enclosing calls, so the later steps see the same request.
                            override fun continueLoginTicketProcess() {
                                this.runtimeDirector?.let {
                                    if (it.isRedirect(0)) {
                                        it.invocationDispatch(0, this, *ArrayHelper.EMPTY)
                                        return
                                    }
                                }
                                onLoadTicketContinue(payload, t) // 处理正常业务逻辑，触发点一
                            }

                            override fun continueErrorProcess(e: Throwable) {
                                this.runtimeDirector?.let {
                                    if (it.isRedirect(1)) {
                                        it.invocationDispatch(1, this, e)
                                        return
                                    }
                                }
                                onError(e)// 处理异常逻辑，触发点二
                            }
                        })
                }

                override fun handleOnError(t: Throwable) {
                    runtimeDirector?.let {
                        if (it.isRedirect(1)) {
                            it.invocationDispatch(1, this, t)
                            return
                        }
                    }
                    // The base handling runs first, then the failure is traced as (2, 13) with no
                    // ticket id; only an APIException reopens a login screen, and any other
                    // throwable is just traced.
                    super.handleOnError(t)
                    MDKOSTracker.traceAgeGate(2, 13)
                    if (t is APIException) {
                        // A stored account of type 2 or 3 selects the account-list screen, and
                        // none selects the plain account login; the same choice is repeated in the
                        // error branches below.
                        if (AccountEntityDaoImpl().countByTypes(2, 3) > 0) {
                            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin")
                                .showUI()
                        } else {
                            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin")
                                .showUI()
                        }
                    }
                }
            })
        // Adding the subscription to compositeSubscription ties the request's lifetime to the
        // presenter's.
        compositeSubscription.add(subscription)
    }

    internal fun onLoadTicketContinue(payload: String, t: BaseResponse<AgeTicketEntity>) {
        runtimeDirector?.let {
            if (it.isRedirect(1)) {
                it.invocationDispatch(1, this, payload, t)
                return
            }
        }
        val ticketEntity = t.data
        // The ticket id is saved before the status switch so each branch's trace call can read it;
        // it may be null here.
        LoginTrackerHelper.ageTicketId = ticketEntity.getTicketId()
        when (ticketEntity.getStatus()) {
            // Status 1 also needs a ticket id, and a missing id takes the same error path as an
            // unknown status.
            1 -> if (ticketEntity.getTicketId() != null) {
                val targetPath: String
                // The screen to open after the date picker depends on the account count excluding
                // third-party accounts: with 2 such accounts it is SelectUiActivity, and with 0 it
                // is AccountLoginActivity.
                targetPath = if (PassportOSHelper.getAccountListCountExcludeThirdParty() > 0) {
                        "com.dalvivex.sdk.platform.module.login.SelectUiActivity"
                    } else {
                        "com.dalvivex.sdk.platform.module.login.AccountLoginActivity"
                    }
                MDKOSRouter.goToAgeGateDatePicker(
                    targetPath,
                    payload,
                    ticketEntity.getTicketId()!!
                )
            } else {
                ReplaceableUIManager.showToast(OSTools.getString("network_json_error"), "negative")
                if (AccountEntityDaoImpl().countByTypes(2, 3) > 0) {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin")
                        .showUI()
                } else {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                }
                MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
            }
            2 -> {
                // Status 2 completes the login with the temporary account held in SdkConfig and is
                // traced with code 11.
                LoginManager.getInstance().afterLogin(
                    false,
                    false,
                    false,
                    true,
                    SdkConfig.getInstance().tempAccountEntity,
                    null,
                    "Login.OverseaAccountLogin",
                    "com.dalvivex.sdk.platform.module.login.AccountLoginActivity"
                )
                MDKOSTracker.traceAgeGate(2, 11, LoginTrackerHelper.ageTicketId)
            }
            3, 4, 10, 11 -> {
                // For statuses 3, 4, 10 and 11 the age-gate page for the payload is shown, the
                // block is reported to the lifecycle manager, and it is traced with code 12.
                openUrl(payload)
                AgeGateLifecycleManager.onAgeGateBlocked()
                MDKOSTracker.traceAgeGate(2, 12, LoginTrackerHelper.ageTicketId)
            }
            else -> {
                // Any other status, such as 0 or 5, shows the JSON error toast and returns to a
                // login screen, as a missing ticket does.
                ReplaceableUIManager.showToast(OSTools.getString("network_json_error"), "negative")
                if (AccountEntityDaoImpl().countByTypes(2, 3) > 0) {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin")
                        .showUI()
                } else {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                }
                MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
            }
        }
    }

    private fun openUrl(payload: String) {
        runtimeDirector?.let {
            if (it.isRedirect(2)) {
                it.invocationDispatch(2, this, payload)
                return
            }
        }
        // The URL is derived from the payload by MDKOverSeaDomain and passed to showWeb together
        // with an empty string.
        LoginManager.getInstance().showWeb(MDKOverSeaDomain.getAgeGateUrl(payload), "")
    }

    /**
     * A single hook is shared by all presenter instances and checked at the top of each method
     * with that method's index.
     */
    companion object{
        // Hotfix hook; when set, calls are redirected to the patch
        @JvmField
        var runtimeDirector: RuntimeDirector? = null
    }
}
