package com.dalvivex.sdk.platform.pluginui.devicegrant

import android.text.TextUtils
import com.dalvivex.sdk.platform.common.http.OverSeaProgressSubscriber
import com.dalvivex.sdk.platform.common.mvp.BaseInterfacePresenter
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.GeeTestCallback
import com.dalvivex.sdk.platform.config.ManMachineVerify
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.GrantEntity
import com.dalvivex.sdk.platform.entity.PreGrantTicketEntity
import com.dalvivex.sdk.platform.entity.RiskyCheckEntity
import com.dalvivex.sdk.platform.module.agegate.AgeEntity
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * Presenter of the new-device grant pages ("Login.OverseaNewDeviceEmailVerify" and
 * "Login.OverseaNewDevicePhoneVerify"): [check] passes the risk check and asks the server to send a
 * code by the chosen way (pre-grant), [grant] sends the typed code back with the pre-grant ticket
 * and, with the account's new token, lets the login go on. Page moves go through [manager].
 */
class DeviceGrantPluginPresenter(
    model: DeviceGrantPluginModel,
    val manager: DeviceGrantPluginManager
) : BaseInterfacePresenter<DeviceGrantPluginModel>(model), GeeTestCallback {

    /** The ticket of the last pre-grant, by way: the grant must send it with that way's code. */
    private val tickets = HashMap<String, String>()

    /** What a captcha challenge of [check] resumes with: way, risk id and the click's callback. */
    private var pendingWay: String? = null
    private var pendingRiskId: String? = null
    private var pendingCall: INormalCallback? = null

    /** Risk check for sending a code to [mail] or [mobile] by [way], then the pre-grant. */
    fun check(mail: String?, mobile: String?, way: String, call: INormalCallback?) {
        val account: AccountEntity? = SdkConfig.getInstance().tempAccountEntity
        if (account == null) {
            call?.onFailed(-1, Exception("no account waits for a device grant"))
            return
        }
        val apiName = if (way == WAY_EMAIL) "/shield/api/emailCaptcha" else "/shield/api/mobileCaptcha"
        compositeSubscription.add(
            mModel.check(ACTION_TYPE, apiName, mail, mobile, account.name)!!
                .subscribe(object : OverSeaProgressSubscriber<RiskyCheckEntity>() {
                    override fun getNoticeText(): String = OSTools.getString("phone_message_request")

                    override fun call(entity: RiskyCheckEntity) {
                        if (entity.action == "ACTION_GEETEST" && entity.geetest != null && entity.isGee) {
                            pendingWay = way
                            pendingRiskId = entity.id
                            pendingCall = call
                            ManMachineVerify.startGeeTest(ComboApplication.getCurrentActivity(), entity.toGeeJson(),
                                this@DeviceGrantPluginPresenter)
                        } else if (entity.action == "ACTION_NONE") {
                            preGrant(way, entity.id, "", "", "", call)
                        } else {
                            call?.onFailed(-1, Exception("risk check needs " + entity.action))
                        }
                    }

                    override fun handleOnError(t: Throwable?) {
                        super.handleOnError(t)
                        call?.onFailed(-1, Exception(t))
                    }
                })
        )
    }

    /** Asks the server to send the code by [way]; its ticket is kept for [grant]. */
    private fun preGrant(way: String, riskId: String?, challenge: String, seccode: String, validate: String,
                         call: INormalCallback?) {
        val actionTicket = SdkConfig.getInstance().tempAccountEntity?.deviceGrantTicket
        compositeSubscription.add(
            mModel.preGrant(actionTicket, way, riskId, challenge, seccode, validate)!!
                .subscribe(object : OverSeaProgressSubscriber<PreGrantTicketEntity?>() {
                    override fun getNoticeText(): String = OSTools.getString("phone_message_request")

                    override fun call(t: PreGrantTicketEntity?) {
                        val ticket = t?.ticket
                        if (ticket.isNullOrEmpty()) {
                            handleOnError(IllegalStateException(OSTools.getString("login_failed")))
                            return
                        }
                        tickets[way] = ticket
                        ReplaceableUIManager.showToast(OSTools.getString("captcha_success"), "positive")
                        call?.onSuccess("")
                        // The button now offers to send the code again.
                        val event = ReplaceableUIManager.getInterfaceEvent(DeviceGrantPluginManager.pageOf(way))
                        val button = event.elementsManager().getElement("${event.eventId()}.GetCaptchaButton")
                        button.text = OSTools.getString("input_re_get_code")
                        event.updateUI(listOf(button))
                    }

                    override fun handleOnError(t: Throwable?) {
                        super.handleOnError(t)
                        call?.onFailed(-1, Exception(t))
                    }
                })
        )
    }

    /** The captcha challenge of [check] was passed: the pre-grant goes on with its answer. */
    override fun onSuccess(result: String?) {
        val way = pendingWay
        if (result.isNullOrEmpty() || way == null) return
        val answer = JSONObject(result)
        preGrant(way, pendingRiskId, answer.optString("geetest_challenge"), answer.optString("geetest_seccode"),
            answer.optString("geetest_validate"), pendingCall)
        pendingWay = null
        pendingCall = null
    }

    /**
     * Sends the typed [captch] with the ticket of [way]'s pre-grant. Granted, [accountEntity] takes
     * the new token and the login goes on, carrying the age gate's [entity] when one was passed.
     */
    fun grant(captch: String?, accountEntity: AccountEntity?, way: String, entity: AgeEntity?) {
        val ticket = tickets[way]
        when {
            accountEntity == null -> return
            TextUtils.isEmpty(captch) -> ReplaceableUIManager.showToast(OSTools.getString("captcha_mail_empty"))
            ticket == null -> ReplaceableUIManager.showToast(OSTools.getString("invaild_mail_captcha"))
            else -> compositeSubscription.add(
                mModel.grant(captch, ticket)!!
                    .subscribe(object : OverSeaProgressSubscriber<GrantEntity?>() {
                        override fun getNoticeText(): String = OSTools.getString("login_request")

                        override fun call(t: GrantEntity?) {
                            val token = t?.token
                            if (token.isNullOrEmpty()) {
                                handleOnError(IllegalStateException(OSTools.getString("login_failed")))
                                return
                            }
                            tickets.clear()
                            accountEntity.token = token
                            accountEntity.deviceGrantTicket = null
                            manager.granted(way, accountEntity, entity)
                        }
                    })
            )
        }
    }

    private companion object {
        const val ACTION_TYPE = "device_grant"
        const val WAY_EMAIL = "Way_Email"
    }
}
