/*
 * Drives the bind-email screen: a risk check, a captcha mail, an optional ticket fetch and the
 * bind request itself, each sent through mModel and added to compositeSubscription. check asks the
 * model which action to take and then either starts the GeeTest challenge or calls sendCaptcha at
 * once. onSuccess resumes after the challenge, so it needs the callback, challenge JSON and email
 * that check stored in fields. pluginBindEmail validates the input and then goes through
 * createTicket or straight to bindEmail. After a successful bind, and on close, the account is
 * re-reported to LoginManager.loginResult.
 */
package com.dalvivex.sdk.platform.pluginui.bindemail

import android.text.TextUtils
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.http.APIException
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.ComboElement
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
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
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import org.json.JSONObject

/**
 * Passes the screen id "Login.OverseaBindEmail" and a fresh model to the base presenter, and
 * implements GeeTestCallback so the challenge started in check reports back here.
 */
class BindEmailPluginPresenter :
    BasePluginPresenter<BindEmailPluginPresenter, BindEmailPluginModel>(
        "Login.OverseaBindEmail",
        BindEmailPluginModel()
    ), GeeTestCallback {

    /**
     * Callback from the check call that started a challenge, held so onSuccess can hand it on to
     * sendCaptcha once the challenge passes.
     */
    @JvmField
    var checkINormalCallback: INormalCallback? = null

    /**
     * Like every method in this class, each GeeTestCallback override first asks m__m whether its
     * own index is redirected; if so, it forwards the call with its arguments and returns without
     * running the body below, otherwise it falls back to the base behaviour.
     */
    override fun onGeeTestStart() {
        val director = m__m
        if (director != null && director.isRedirect(18)) {
            director.invocationDispatch(18, this, *ArrayHelper.EMPTY)
            return
        }
        super.onGeeTestStart()
    }

    override fun onUserCancel() {
        val director = m__m
        if (director != null && director.isRedirect(20)) {
            director.invocationDispatch(20, this, *ArrayHelper.EMPTY)
            return
        }
        super.onUserCancel()
    }

    override fun onUserTestFail() {
        val director = m__m
        if (director != null && director.isRedirect(19)) {
            director.invocationDispatch(19, this, *ArrayHelper.EMPTY)
            return
        }
        super.onUserTestFail()
    }

    /**
     * Read and written only through getTicket and setTicket here; the bind flow takes its ticket
     * as a parameter instead.
     */
    @JvmField
    var ticket: String? = null

    /**
     * Challenge JSON from the risk check; onSuccess reads its "request_id" and sends it as the id
     * for the captcha mail.
     */
    @JvmField
    var geeJson: JSONObject? = null

    /**
     * Email entered before a challenge, kept so onSuccess can send the captcha to the same
     * address; empty until check stores one.
     */
    @JvmField
    var emailPlugin = ""

    /**
     * Read only by onSuccess. check does not store the source it is given, so after a challenge
     * sendCaptcha gets this value, which stays 2 unless setSource changed it.
     */
    @JvmField
    var source: Int = 2


    /**
     * 创建绑定邮箱ticket
     */
    fun createTicket(source: Int, email: String, captcha: String) {
        val director = m__m
        if (director != null && director.isRedirect(10)) {
            director.invocationDispatch(10, this, source, email, captcha)
            return
        }

        // With no current account, nothing is sent, nothing is shown and no bind follows.
        val currentAccountEntity = SdkConfig.getInstance().currentAccountEntity
        currentAccountEntity?.let { it ->
            compositeSubscription.add(
                mModel.createTicket(it.uid, it.token, "bind_email")
                    .subscribe(object :
                        OverSeaProgressSubscriber<TicketEntity>() {
                        override fun getNoticeText(): String {
                            return OSTools.getString("phone_message_request")
                        }

                        override fun call(t: TicketEntity) {
                            // A fetched ticket comes from this flow, not from phone verification,
                            // so fromVerifyPhone is false and the ticket goes straight into the
                            // bind request.
                            bindEmail(source, false, t.ticket, email, captcha)

                        }
                    })
            )
        }
    }

    /**
     * 绑定邮箱
     */
    fun bindEmail(
        source: Int,
        fromVerifyPhone: Boolean,
        ticket: String,
        email: String,
        captcha: String
    ) {
        val director = m__m
        if (director != null && director.isRedirect(11)) {
            director.invocationDispatch(11, this, source, fromVerifyPhone, ticket, email, captcha)
            return
        }

        // Tracking follows one rule across the class: source 2 reports with first argument 1 and
        // any other source with 3, while the second argument marks the step, here 12 before the
        // request, 13 on success and 14 on error.
        if (source == 2) {
            MDKOSTracker.trackBind(1, 12)
        }else{
            MDKOSTracker.trackBind(3, 12)
        }

        compositeSubscription.add(
            mModel.bindEmail(
                ticket,
                captcha,
                email
            )
                .subscribe(object :
                    OverSeaProgressSubscriber<Any>() {
                    override fun getNoticeText(): String {
                        return OSTools.getString("phone_message_request")
                    }

                    override fun call(t: Any) {

                        if (source == 2) {
                            MDKOSTracker.trackBind(1, 13)
                        }else{
                            MDKOSTracker.trackBind(3, 13)
                        }

                        // Steps after a successful bind: the UI closes, the cached ticket in
                        // BindEmailComboUIEvent is cleared so it is not reused, the current account
                        // keeps the bound email, and then it is re-reported through loginResult.
                        // currentAccountEntity is dereferenced without a null check here.
                        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()

                        BindEmailComboUIEvent.Companion.ticket = null
                        SdkConfig.getInstance().currentAccountEntity.email = email
                        //绑定成功对上游刷新数据
                        LoginManager.getInstance().loginResult(
                            SdkConfig.getInstance().currentAccountEntity.uid,
                            SdkConfig.getInstance().currentAccountEntity.token,
                            false,
                            SdkConfig.getInstance().currentAccountEntity.country
                        )
                    }

                    // Records the failed step, then looks at the error only when it is an
                    // APIException and the ticket came in through pluginBindEmail, which is the
                    // fromVerifyPhone case.
                    override fun handleOnError(t: Throwable?) {

                        if (source == 2) {
                            MDKOSTracker.trackBind(1, 14)
                        }else{
                            MDKOSTracker.trackBind(3, 14)
                        }

                        if (t != null && t is APIException && fromVerifyPhone) {
                            if ((t as APIException).isTicketInvalid) {
                            }

                        }
                    }
                })
        )
    }

    /**
     * 风险检测
     */
    fun check(source: Int, email: String, iNormalCallback: INormalCallback?) {
        val director = m__m
        if (director != null && director.isRedirect(12)) {
            director.invocationDispatch(12, this, source, email, iNormalCallback)
            return
        }

        //风控检测
        val currentAccountEntity = SdkConfig.getInstance().currentAccountEntity
        currentAccountEntity?.let {
            compositeSubscription.add(
                mModel.check(
                    "bind_email",
                    "/shield/api/emailCaptcha",
                    email,
                    "",
                    currentAccountEntity.name
                )
                    .subscribe(object :
                        OverSeaProgressSubscriber<RiskyCheckEntity>() {
                        override fun getNoticeText(): String {
                            return OSTools.getString("phone_message_request")
                        }

                        override fun call(entity: RiskyCheckEntity) {
                            // All three conditions must hold to start a challenge: action
                            // "ACTION_GEETEST", a non-null geetest value and isGee; if the action
                            // is GEETEST but either of the others fails, no branch runs.
                            if (entity.action == "ACTION_GEETEST" && entity.geetest != null && entity.isGee) {
                                // State is stored before startGeeTest so that onSuccess, which
                                // gets only the challenge result string, can rebuild the
                                // sendCaptcha call from these fields.
                                setCheckINormalCallback(iNormalCallback)
                                setGeeJson(entity.toGeeJson())
                                setEmailPlugin(email)
                                ManMachineVerify.startGeeTest(
                                    ComboApplication.getCurrentActivity(),
                                    entity.toGeeJson(),
                                    this@BindEmailPluginPresenter
                                )
                            } else if (entity.action == "ACTION_NONE") {
                                // No challenge needed: the captcha is requested with the check's
                                // id and empty challenge fields. Any action other than these two
                                // does nothing, and the callback is never called.
                                sendCaptcha(source, email, entity.id, "", "", "", iNormalCallback)
                            }
                        }

                        // This overrides onError rather than handleOnError; it runs the base
                        // handling first and then reports -1 with the wrapped error to the caller.
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            iNormalCallback?.onFailed(-1, Exception(e))
                        }

                    })
            )
        }
    }


    /**
     * 发送邮箱验证码
     */
    fun sendCaptcha(
        source: Int,
        email: String?,
        id: String?,
        geetestChallenge: String?,
        geetestSeccode: String?,
        geetestValidate: String?,
        iNormalCallback: INormalCallback?
    ) {
        val director = m__m
        if (director != null && director.isRedirect(13)) {
            director.invocationDispatch(
                13,
                this,
                source,
                email,
                id,
                geetestChallenge,
                geetestSeccode,
                geetestValidate,
                iNormalCallback
            )
            return
        }

        // An empty or null email stops here with a toast, before tracking and before any request;
        // iNormalCallback is not called in this case.
        if (TextUtils.isEmpty(email)) {
            ReplaceableUIManager.showToast(OSTools.getString("email_empty"))
            return
        }

        if (source == 2) {
            MDKOSTracker.trackBind(1, 9)
        }else{
            MDKOSTracker.trackBind(3, 9)
        }

        // email!! cannot throw, because TextUtils.isEmpty returned true for null and the method
        // has already returned.
        compositeSubscription.add(
            mModel.emailCaptcha(
                email!!,
                id,
                geetestChallenge,
                geetestSeccode,
                geetestValidate
            )
                .subscribe(object :
                    OverSeaProgressSubscriber<Any>() {
                    // On success the order is: toast, tracking step 10, reporting the risk result
                    // to the caller, and then relabelling the get-code button.
                    override fun call(t: Any) {
                        ReplaceableUIManager.showToast(
                            OSTools.getString("captcha_success"),
                            "positive"
                        )

                        if (source == 2) {
                            MDKOSTracker.trackBind(1, 10)
                        }else{
                            MDKOSTracker.trackBind(3, 10)
                        }

                        //上报风控审核结果
                        iNormalCallback?.onSuccess("")

                        //修改按钮文案
                        val event = ReplaceableUIManager.getInterfaceEvent(interfaceId)
                        // The button is found by the screen's interfaceId followed by
                        // ".GetCaptchaButton", and it is updated by handing a one-element list to
                        // updateUI.
                        val codeElement = event.elementsManager()
                            .getElement("${interfaceId}.GetCaptchaButton")
                        codeElement.text = OSTools.getString("input_re_get_code")
                        val elementList = ArrayList<ComboElement>()
                        elementList.add(codeElement)
                        event.updateUI(elementList)

                    }

                    override fun handleOnError(t: Throwable?) {

                        if (source == 2) {
                            MDKOSTracker.trackBind(1, 11)
                        }else{
                            MDKOSTracker.trackBind(3, 11)
                        }

                        // Failures reach the caller as code -1 with the throwable wrapped, after
                        // tracking step 11.
                        iNormalCallback?.onFailed(-1, Exception(t))
                    }
                })
        )
    }

    /**
     * Entry point after the GeeTest challenge passes; a null or empty result is ignored, so no
     * captcha is sent and the stored callback is not called.
     */
    override fun onSuccess(result: String?) {
        val director = m__m
        if (director != null && director.isRedirect(17)) {
            director.invocationDispatch(17, this, result)
            return
        }
        result?.let {
            if (it.isNotEmpty()) {
                // getString throws a JSONException if the result or the stored challenge JSON
                // lacks a key, so all three geetest fields and "request_id" must be present.
                val geeJson = JSONObject(it)
                sendCaptcha(
                    source,
                    emailPlugin,
                    this.geeJson?.getString("request_id"),
                    geeJson.getString("geetest_challenge"),
                    geeJson.getString("geetest_seccode"),
                    geeJson.getString("geetest_validate"),
                    checkINormalCallback
                )
            }
        }
    }

    /**
     * Closing without binding still closes the screen and reports the current account to
     * loginResult, so login finishes either way; tracking step 16 is recorded first.
     */
    fun pluginOnClose(source: Int) {
        val director = m__m
        if (director != null && director.isRedirect(14)) {
            director.invocationDispatch(14, this, source)
            return
        }

        if (source == 2) {
            MDKOSTracker.trackBind(1, 16)
        }else{
            MDKOSTracker.trackBind(3, 16)
        }

        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        LoginManager.getInstance().loginResult(
            SdkConfig.getInstance().currentAccountEntity.uid,
            SdkConfig.getInstance().currentAccountEntity.token,
            false,SdkConfig.getInstance().currentAccountEntity.country
        )
    }

    fun pluginOnBack() {
        val director = m__m
        if (director != null && director.isRedirect(15)) {
            director.invocationDispatch(15, this, *ArrayHelper.EMPTY)
            return
        }
        // Closes the shared "Common.Loading" screen before routing back, so no loading overlay is
        // left on top.
        ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
        MDKOSRouter.backFromBindEmail()
    }

    fun pluginBindEmail(source: Int, email: String?, captcha: String?, ticket: String?) {
        val director = m__m
        if (director != null && director.isRedirect(16)) {
            director.invocationDispatch(16, this, source, email, captcha, ticket)
            return
        }
        // Loading is closed first so that a validation toast is not hidden by it. The checks run
        // in order: empty email, empty captcha, then length; for example, captcha "12345" has
        // length 5 and only shows the invalid-code toast.
        ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
        if (TextUtils.isEmpty(email)) {
            ReplaceableUIManager.showToast(
                OSTools.getString(
                    "email_empty"
                )
            )
        } else if (TextUtils.isEmpty(captcha)) {
            ReplaceableUIManager.showToast(
                OSTools.getString(
                    "captcha_mail_empty"
                )
            )
        } else if (captcha!!.length != 6) {
            ReplaceableUIManager.showToast(
                OSTools.getString(
                    "invaild_mail_captcha"
                )
            )
        } else {
            // Only a 6-character captcha gets here. Without a ticket one is fetched first through
            // createTicket; with one, bindEmail runs at once with fromVerifyPhone true.
            if (TextUtils.isEmpty(ticket)) {
                createTicket(source, email!!, captcha)
            } else bindEmail(source, true, ticket!!, email!!, captcha)
        }
    }

    fun getTicket(): String? {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            return director.invocationDispatch(0, this, *ArrayHelper.EMPTY) as String?
        }
        return ticket
    }

    fun setTicket(ticket: String?) {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(1, this, ticket)
            return
        }
        this.ticket = ticket
    }

    fun getCheckINormalCallback(): INormalCallback? {
        val director = m__m
        if (director != null && director.isRedirect(2)) {
            return director.invocationDispatch(2, this, *ArrayHelper.EMPTY) as INormalCallback?
        }
        return checkINormalCallback
    }

    fun setCheckINormalCallback(checkINormalCallback: INormalCallback?) {
        val director = m__m
        if (director != null && director.isRedirect(3)) {
            director.invocationDispatch(3, this, checkINormalCallback)
            return
        }
        this.checkINormalCallback = checkINormalCallback
    }


    fun getGeeJson(): JSONObject? {
        val director = m__m
        if (director != null && director.isRedirect(4)) {
            return director.invocationDispatch(4, this, *ArrayHelper.EMPTY) as JSONObject?
        }
        return geeJson
    }

    fun setGeeJson(geeJson: JSONObject?) {
        val director = m__m
        if (director != null && director.isRedirect(5)) {
            director.invocationDispatch(5, this, geeJson)
            return
        }
        this.geeJson = geeJson
    }


    fun getEmailPlugin(): String {
        val director = m__m
        if (director != null && director.isRedirect(6)) {
            return director.invocationDispatch(6, this, *ArrayHelper.EMPTY) as String
        }
        return emailPlugin
    }

    fun setEmailPlugin(emailPlugin: String) {
        val director = m__m
        if (director != null && director.isRedirect(7)) {
            director.invocationDispatch(7, this, emailPlugin)
            return
        }
        this.emailPlugin = emailPlugin
    }

    fun getSource(): Int {
        val director = m__m
        if (director != null && director.isRedirect(8)) {
            return director.invocationDispatch(8, this, *ArrayHelper.EMPTY) as Int
        }
        return source
    }

    fun setSource(source: Int) {
        val director = m__m
        if (director != null && director.isRedirect(9)) {
            director.invocationDispatch(9, this, source)
            return
        }
        this.source = source
    }

    companion object {
        // Hot-fix redirection hook, looked up by name at runtime
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
