package com.dalvivex.sdk.platform.pluginui.bindemail

import com.dalvivex.sdk.platform.common.http.OverSeaProgressSubscriber
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.GeeTestCallback
import com.dalvivex.sdk.platform.config.ManMachineVerify
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.RiskyCheckEntity
import com.dalvivex.sdk.platform.entity.TicketEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.pluginui.base.BasePluginPresenter
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * Presenter of `Login.OverseaVerifyPhoneNumber`: before an email is bound, the signed-in account
 * proves it holds its phone. A code goes to the account's safe mobile under an action ticket;
 * once the typed code checks out, the bind-email screen opens with that ticket.
 */
open class VerifyPhonePluginPresenter : BasePluginPresenter<VerifyPhonePluginPresenter, VerifyPhonePluginModel>(
    "Login.OverseaVerifyPhoneNumber",
    VerifyPhonePluginModel()
), GeeTestCallback {
    /** The action ticket the last code was sent under. */
    private var ticket: String? = null

    /** The risk id that a captcha challenge of [getCaptcha] resumes with. */
    private var pendingRiskId: String? = null

    /** Risk check for the code; a captcha it asks for is solved first, then the code is sent. */
    open fun getCaptcha() {
        val account = SdkConfig.getInstance().currentAccountEntity ?: return
        compositeSubscription.add(
            mModel.check(ACTION_TYPE, "/shield/api/mobileCaptcha", null, account.mobile, account.name)
                .subscribe(object : OverSeaProgressSubscriber<RiskyCheckEntity>() {
                    override fun getNoticeText(): String = OSTools.getString("phone_message_request")

                    override fun call(risk: RiskyCheckEntity) {
                        if (risk.action == "ACTION_GEETEST" && risk.geetest != null && risk.isGee) {
                            pendingRiskId = risk.id
                            ManMachineVerify.startGeeTest(ComboApplication.getCurrentActivity(), risk.toGeeJson(),
                                this@VerifyPhonePluginPresenter)
                        } else if (risk.action == "ACTION_NONE") {
                            sendCode(risk.id, "", "", "")
                        } else {
                            handleOnError(IllegalStateException("risk check needs " + risk.action))
                        }
                    }
                })
        )
    }

    /** The captcha challenge of [getCaptcha] was passed: the code goes out with its answer. */
    override fun onSuccess(result: String?) {
        if (result.isNullOrEmpty()) return
        val answer = JSONObject(result)
        sendCode(pendingRiskId, answer.optString("geetest_challenge"), answer.optString("geetest_seccode"),
            answer.optString("geetest_validate"))
    }

    /** Sends the code to the account's safe mobile under a new action ticket. */
    private fun sendCode(riskId: String?, challenge: String, seccode: String, validate: String) {
        val account = SdkConfig.getInstance().currentAccountEntity ?: return
        compositeSubscription.add(
            mModel.createTicket(account.uid, account.token, ACTION_TYPE)
                .flatMap { created: TicketEntity ->
                    ticket = created.ticket
                    mModel.sendMobileCaptcha(created.ticket, ACTION_TYPE, null, account.mobile, riskId, challenge, seccode, validate)
                }
                .subscribe(object : OverSeaProgressSubscriber<Any>() {
                    override fun getNoticeText(): String = OSTools.getString("phone_message_request")

                    override fun call(t: Any) {
                        ReplaceableUIManager.showToast(OSTools.getString("captcha_success"), "positive")
                    }
                })
        )
    }

    /** [params] holds the typed code as "captcha". */
    open fun next(params: JSONObject?) {
        val captcha = params?.optString("captcha").orEmpty()
        val sentUnder = ticket
        if (captcha.isEmpty() || sentUnder == null) {
            ReplaceableUIManager.showToast(OSTools.getString("captcha_mail_empty"))
            return
        }
        compositeSubscription.add(
            mModel.verifyMobileCaptcha(sentUnder, ACTION_TYPE, captcha)
                .subscribe(object : OverSeaProgressSubscriber<Any>() {
                    override fun call(t: Any) {
                        ticket = null
                        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
                        // the bind-email screen binds under the verified ticket
                        BindEmailComboUIEvent.ticket = sentUnder
                        MDKOSRouter.gotoBindEmail()
                    }
                })
        )
    }

    /** Skipping the bind ends the login with the current account. */
    open fun close() {
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        val account = SdkConfig.getInstance().currentAccountEntity ?: return
        LoginManager.getInstance().loginResult(account.uid, account.token, false, account.country)
    }

    open fun back() {
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
    }

    private companion object {
        const val ACTION_TYPE = "verify_mobile"
    }
}
