/*
 * Sends the birthday update and sends the user to a screen based on the result. ageUpdateTicket
 * subscribes to the model's observable. Each response first goes through
 * AgeValidator.ageCheckTicket, which either continues to onUpdateTicketContinue or passes an error
 * to onError. onUpdateTicketContinue branches on the returned status: some statuses open the
 * age-gate web page and report a block, status 2 completes registration or login, and any other
 * status shows an error toast and returns to a login screen. Each outcome records a traceAgeGate
 * event, and the subscription is kept in compositeSubscription.
 */
package com.dalvivex.sdk.platform.module.other

import com.landaRen.support.http.APIException
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.plugin.ui.ReplaceableUIManager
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
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import okhttp3.Headers

open class AgeInputPresenter(activity: AgeInputActivity) : BaseMvpPresenter<AgeInputActivity, AgeInputModel>(activity, AgeInputModel()) {
    open fun ageUpdateTicket(ticketId: String?, birthday: String?, payload: String, isThirdReg: Boolean, backToLogin: () -> Unit) {
        // The subscription is stored at the end so that compositeSubscription can release it with
        // the presenter.
        val subscribe = mModel.ageUpdateTicket(ticketId, birthday)
            .subscribe(object : AgeGateLoginProgressSubscriber<AgeTicketEntity>() {
                // The response headers are needed here because the validator checks them together
                // with the body.
                override fun call0(t: BaseResponse<AgeTicketEntity>, headers: Headers) {
                    AgeValidator.ageCheckTicket(headers, t, object : IAgeLoginTicketProcessor {
                        override fun continueLoginTicketProcess() {
                            // payload and isThirdReg are captured from the outer call and decide
                            // the next step after validation.
                            onUpdateTicketContinue(t, headers, payload, isThirdReg)
                        }

                        override fun continueErrorProcess(e: Throwable) {
                            // When the validator rejects a response, its error goes through the
                            // subscriber's own onError.
                            onError(e)
                        }

                    })
                }

                // The base handling runs first and the failure is traced. After that, only an
                // APIException sends the user back to a login screen; other errors are only
                // traced.
                override fun handleOnError(t: Throwable) {
                    super.handleOnError(t)
                    MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
                    if (t is APIException) {
                        // If the store holds any accounts of types 2 or 3, the account-list screen
                        // opens; otherwise the plain account-login screen opens. The
                        // unknown-status branch below makes the same choice.
                        val count = AccountEntityDaoImpl().countByTypes(2, 3)
                        if (count > 0) {
                            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
                        } else {
                            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                        }
                    }
                }
            })
        compositeSubscription.add(subscribe)
    }

    private fun openUrl(payload: String) {
        LoginManager.getInstance().showWeb(MDKOverSeaDomain.getAgeGateUrl(payload), "")
    }

    private fun onUpdateTicketContinue(t: BaseResponse<AgeTicketEntity>, headers: Headers, payload: String, isThirdReg: Boolean) {
        // data is cast to a non-null AgeTicketEntity, so a response with null data makes this cast
        // throw.
        when ((t.data as AgeTicketEntity).status) {
            // Statuses 3, 4, 10 and 11 all take the blocked path: the age-gate page is built from
            // the payload and opened, then the lifecycle manager is told about the block.
            3, 4, 11, 10 -> {
                openUrl(payload)
                AgeGateLifecycleManager.onAgeGateBlocked()
                MDKOSTracker.traceAgeGate(2, 12, LoginTrackerHelper.ageTicketId)
            }
            2 -> {
                //第三方账号注册Activity,不走LoginManager流程
                if (isThirdReg) {
                    ReplaceableUIManager.showToast(OSTools.getString("thirdparty_register_success"))
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                } else {
                    // Outside third-party registration, the temporary account held in SdkConfig
                    // goes to afterLogin, together with the login UI name and activity class to
                    // use.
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
                }
                MDKOSTracker.traceAgeGate(2, 11, LoginTrackerHelper.ageTicketId)
            }
            else -> {//其他状态
                // Any status not matched above counts as a bad response: a negative toast is shown
                // and the user returns to a login screen.
                ReplaceableUIManager.showToast(OSTools.getString("network_json_error"), "negative")
                if (AccountEntityDaoImpl().countByTypes(2, 3) > 0) {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
                } else {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                }
                MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
            }
        }
    }
}
