package com.dalvivex.sdk.platform.module.login

import com.dalvivex.sdk.platform.common.http.AgeGateLoginProgressSubscriber
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.module.agegate.AgeValidator
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import okhttp3.Headers
import org.json.JSONObject

/**
 * The account login screen's logic ("Login.OverseaAccountLogin"): the password login of the
 * legacy stack (PassportAccountLoginPresenter replaces it for passport), besides the guest and
 * provider logins it shares with the other login screens.
 */
open class AccountLoginPresenter :
    FlexibleLoginPresenter<AccountLoginPresenter, AccountLoginModel>(INTERFACE_ID, AccountLoginModel()) {

    /** The credentials waiting for a captcha ([onSuccess]). */
    private var pending: Pair<String, String>? = null

    /** Checks the two fields, then logs in; an empty field only tells the player. */
    open fun check(username: String?, password: String?) {
        MDKOSTracker.trackLogin(1, 2)
        if (username.isNullOrEmpty()) {
            ReplaceableUIManager.showToast(OSTools.getString("username_empty"), "negative")
            return
        }
        if (password.isNullOrEmpty()) {
            ReplaceableUIManager.showToast(OSTools.getString("password_empty"), "negative")
            return
        }
        pending = username to password
        login(username, password, null, null, null, null)
    }

    /**
     * The password login; its answer passes the age check first (the age gate's prompt, or the
     * login's end). A refused one leaves the screen open with the server's message shown.
     */
    open fun login(username: String?, password: String?, id: String?, challegae: String?, seccode: String?, validate: String?) {
        clickable = false
        val subscription = mModel.login(username, password, id, challegae, seccode, validate)
            .subscribe(object : AgeGateLoginProgressSubscriber<PhoneLoginEntity>() {
                override fun call0(t: BaseResponse<PhoneLoginEntity>, headers: Headers) {
                    clickable = true
                    pending = null
                    val account = t.data?.account?.toAccount()
                    account?.type = 2
                    account?.loginAccount = username
                    MDKOSTracker.trackLogin(1, 3)
                    AgeValidator.ageCheck(headers, t, t.data?.isReactivateRequired ?: false, t.data?.isDeviceGrantRequired ?: false,
                        account, PhoneLoginProcessor(this@AccountLoginPresenter, t, account, LoginManager.ACCOUNT_LOGIN_MODEL, ::onError))
                }

                override fun handleOnError(t: Throwable) {
                    clickable = true
                    super.handleOnError(t)
                }

                override fun getNoticeText(): String = OSTools.getString("login_request")
            })
        compositeSubscription.add(subscription)
    }

    /** A passed captcha ({id, challenge, seccode, validate}): the waiting login goes on with it. */
    open fun onSuccess(result: String?) {
        val (username, password) = pending ?: return
        val captcha = JSONObject(result ?: "{}")
        login(username, password, captcha.optString("id"), captcha.optString("challenge"),
            captcha.optString("seccode"), captcha.optString("validate"))
    }

    companion object {
        const val INTERFACE_ID = "Login.OverseaAccountLogin"
    }
}
