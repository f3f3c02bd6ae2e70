/*
 * Drives the bind-email screen in up to three server steps: check asks for a risk decision,
 * sendCaptcha requests an email code, and createTicket gets a ticket that bindEmail then submits
 * with the email and code. check either starts a challenge on the activity or goes straight to
 * sendCaptcha. Each request comes from mModel and is subscribed with an OverSeaProgressSubscriber
 * that supplies notice text. The subscription is then added to compositeSubscription, and results
 * reach the UI through mActivity. Every method and every subscriber override first offers the call
 * to a RuntimeDirector and skips its own body when that director takes it. The current account in
 * SdkConfig is read by createTicket, check and the bind success path.
 */
package com.dalvivex.sdk.platform.module.bind

import android.text.TextUtils
import com.landaRen.support.http.APIException
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.http.OverSeaProgressSubscriber
import com.dalvivex.sdk.platform.common.mvp.BaseMvpPresenter
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.RiskyCheckEntity
import com.dalvivex.sdk.platform.entity.TicketEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.trace.MDKOSTracker

class BindEmailPresenter(activity: BindEmailActivity) :
    BaseMvpPresenter<BindEmailActivity, BindEmailModel>(activity, BindEmailModel()) {

    /**
     * Each presenter method uses its own index with the companion's m__m: 0 here, 1 in bindEmail,
     * 2 in check and 3 in sendCaptcha. Each anonymous subscriber numbers its overrides from 0 with
     * its own m__m field.
     */
    fun createTicket(source: Int, email: String, captcha: String) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, source, email, captcha)
            return
        }
        val currentAccountEntity = SdkConfig.getInstance().currentAccountEntity
        // With no current account nothing is requested and nothing is shown to the user.
        if (currentAccountEntity != null) {
            // The ticket is requested for the "bind_email" action with the current account's uid
            // and token.
            val subscribe = mModel!!.createTicket(
                currentAccountEntity.uid,
                currentAccountEntity.token,
                "bind_email"
            )
                .subscribe(object : OverSeaProgressSubscriber<TicketEntity>() {
                    var m__m: RuntimeDirector? = null

                    public override fun call(t: TicketEntity) {
                        val runtimeDirector = this.m__m
                        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                            runtimeDirector.invocationDispatch(0, this, t)
                            return
                        }
                        // The new ticket goes straight to bindEmail with fromVerifyPhone false, so
                        // an invalid-ticket error in this flow does not navigate back; source,
                        // email and captcha come from createTicket's parameters.
                        bindEmail(source, false, t.ticket, email, captcha)
                    }

                    // Loading text handed to the progress subscriber, read from the
                    // "phone_message_request" string unless index 1 is redirected.
                    override fun getNoticeText(): String? {
                        val runtimeDirector = this.m__m
                        return (if (runtimeDirector != null && runtimeDirector.isRedirect(1))
                            runtimeDirector.invocationDispatch(
                                1,
                                this,
                                *ArrayHelper.EMPTY
                            )
                        else
                            OSTools.getString("phone_message_request")) as String?
                    }
                })
            // The subscription is kept in compositeSubscription with the presenter's other
            // requests.
            compositeSubscription.add(subscribe)
        }
    }

    fun bindEmail(
        source: Int,
        fromVerifyPhone: Boolean,
        ticket: String,
        email: String,
        captcha: String
    ) {
        // Tracker codes 12, 13 and 14 mark the bind request, its success and its failure. The
        // first argument is 1 when source is 2 and 3 otherwise; for example, a success with source
        // 2 sends trackBind(1, 13).
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(
                1,
                this,
                source,
                fromVerifyPhone,
                ticket,
                email,
                captcha
            )
            return
        }
        if (source == 2) {
            MDKOSTracker.trackBind(1, 12)
        } else {
            MDKOSTracker.trackBind(3, 12)
        }
        // The model call takes the arguments in the order ticket, captcha, email.
        val subscribe = mModel!!.bindEmail(ticket, captcha, email)
            .subscribe(object : OverSeaProgressSubscriber<Any>() {
                var m__m: RuntimeDirector? = null

                public override fun call(t: Any) {
                    val runtimeDirector = this.m__m
                    if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                        runtimeDirector.invocationDispatch(0, this, t)
                        return
                    }
                    if (source == 2) {
                        MDKOSTracker.trackBind(1, 13)
                    } else {
                        MDKOSTracker.trackBind(3, 13)
                    }
                    // The SDK activity is closed first. The bound address is then written into the
                    // cached account before loginResult runs, so anything reading
                    // currentAccountEntity during that call already sees the new email.
                    this@BindEmailPresenter.mActivity!!.sdkActivity.finish()
                    SdkConfig.getInstance().currentAccountEntity.email = email
                    // The login result is reported again with the same account's uid, token and
                    // country and false as the third argument.
                    LoginManager.getInstance().loginResult(
                        SdkConfig.getInstance().currentAccountEntity.uid,
                        SdkConfig.getInstance().currentAccountEntity.token,
                        false,
                        SdkConfig.getInstance().currentAccountEntity.country
                    )
                }

                override fun handleOnError(t: Throwable?) {
                    val runtimeDirector = this.m__m
                    if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                        runtimeDirector.invocationDispatch(1, this, t)
                        return
                    }
                    if (source == 2) {
                        MDKOSTracker.trackBind(1, 14)
                    } else {
                        MDKOSTracker.trackBind(3, 14)
                    }
                    // Only an APIException flagged isTicketInvalid, in a flow marked
                    // fromVerifyPhone, backs out of the screen; every other error only records
                    // tracker code 14 and leaves the screen open.
                    if (t != null && t is APIException && fromVerifyPhone && t.isTicketInvalid) {
                        //ticket失效
                        mActivity!!.sdkActivity.onBackPressed()
                    }
                }

                override fun getNoticeText(): String? {
                    val runtimeDirector = this.m__m
                    return (if (runtimeDirector != null && runtimeDirector.isRedirect(2))
                        runtimeDirector.invocationDispatch(
                            2,
                            this,
                            *ArrayHelper.EMPTY
                        )
                    else
                        OSTools.getString("phone_message_request")) as String?
                }
            })
        compositeSubscription.add(subscribe)
    }

    /**
     * risky check
     * @param source
     * @param email
     */
    fun check(source: Int, email: String) {
        // Asks the risk check about the "bind_email" action on the "/shield/api/emailCaptcha" path
        // for this email and the account name, with an empty fourth argument. The returned action
        // picks the next step.
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(2, this, source, email)
            return
        }
        val currentAccountEntity = SdkConfig.getInstance().currentAccountEntity
        if (currentAccountEntity != null) {
            val subscribe = mModel!!.check(
                "bind_email",
                "/shield/api/emailCaptcha",
                email,
                "",
                currentAccountEntity.name
            )
                .subscribe(object : OverSeaProgressSubscriber<RiskyCheckEntity>() {
                    var m__m: RuntimeDirector? = null

                    public override fun call(entity: RiskyCheckEntity) {
                        val runtimeDirector = this.m__m
                        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                            runtimeDirector.invocationDispatch(0, this, entity)
                            return
                        }
                        // For ACTION_GEETEST the activity's challenge starts only when geetest is
                        // present and isGee is true. ACTION_NONE goes straight to sendCaptcha with
                        // entity.id and empty challenge fields. Any other action does nothing, so
                        // no code is requested.
                        if (entity.action == "ACTION_GEETEST") {
                            if (entity.geetest != null && entity.isGee) {
                                mActivity!!.startMMT(entity.toGeeJson())
                            }
                        } else if (entity.action == "ACTION_NONE") {
                            //不需要验证, 直接发送验证码
                            sendCaptcha(source, email, entity.id, "", "", "")
                        }
                    }

                    override fun getNoticeText(): String? {
                        val runtimeDirector = this.m__m
                        return (if (runtimeDirector != null && runtimeDirector.isRedirect(1))
                            runtimeDirector.invocationDispatch(
                                1,
                                this,
                                *ArrayHelper.EMPTY
                            )
                        else
                            OSTools.getString("phone_message_request")) as String?
                    }
                })
            compositeSubscription.add(subscribe)
        }
    }

    /**
     * 发送验证码
     * @param email
     * @param id
     * @param geetestChallenge
     * @param geetestSeccode
     * @param geetestValidate
     */
    fun sendCaptcha(
        source: Int,
        email: String?,
        id: String?,
        geetestChallenge: String?,
        geetestSeccode: String?,
        geetestValidate: String?
    ) {
        // Requests the email code, passing the risk id and any challenge results to the model.
        // check's ACTION_NONE branch calls this with empty strings for all three challenge values.
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(
                3,
                this,
                source,
                email,
                id,
                geetestChallenge,
                geetestSeccode,
                geetestValidate
            )
            return
        }
        // TextUtils.isEmpty is true for both null and "", which is why the email!! below cannot
        // throw. An empty address shows the "email_empty" toast and sends no tracker event.
        if (TextUtils.isEmpty(email)) {
            ReplaceableUIManager.showToast(OSTools.getString("email_empty"))
            return
        }
        // Tracker codes 9, 10 and 11 mark the code request, its success and its failure, with the
        // same 1-or-3 first argument chosen by source.
        if (source == 2) {
            MDKOSTracker.trackBind(1, 9)
        } else {
            MDKOSTracker.trackBind(3, 9)
        }
        val subscribe = mModel!!.emailCaptcha(
            email!!,
            id,
            geetestChallenge,
            geetestSeccode,
            geetestValidate
        )
            .subscribe(object : OverSeaProgressSubscriber<Any?>() {
                var m__m: RuntimeDirector? = null

                public override fun call(t: Any?) {
                    val runtimeDirector = this.m__m
                    if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                        runtimeDirector.invocationDispatch(0, this, t)
                        return
                    }
                    // On success a positive toast is shown and the activity is told through
                    // getCaptchaSuccess before code 10 is tracked.
                    ReplaceableUIManager.showToast(OSTools.getString("captcha_success"), "positive")
                    mActivity!!.getCaptchaSuccess()
                    if (source == 2) {
                        MDKOSTracker.trackBind(1, 10)
                    } else {
                        MDKOSTracker.trackBind(3, 10)
                    }
                }

                // A failed code request only records tracker code 11 here.
                override fun handleOnError(t: Throwable?) {
                    val runtimeDirector = this.m__m
                    if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                        runtimeDirector.invocationDispatch(1, this, t)
                        return
                    }
                    if (source == 2) {
                        MDKOSTracker.trackBind(1, 11)
                    } else {
                        MDKOSTracker.trackBind(3, 11)
                    }
                }
            })
        compositeSubscription.add(subscribe)
    }

    /**
     * Class-level director consulted by all four presenter methods; while it is null, each method
     * runs its own body.
     */
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
