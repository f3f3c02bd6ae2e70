package com.dalvivex.sdk.platform.module.login

import com.dalvivex.sdk.platform.common.http.OverSeaProgressSubscriber
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.landaren.combo.plugin.ui.ReplaceableUIManager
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

    /** The password login; a refused one leaves the screen open with the server's message shown. */
    open fun login(username: String?, password: String?, id: String?, challegae: String?, seccode: String?, validate: String?) {
        clickable = false
        val subscription = mModel.login(username, password, id, challegae, seccode, validate)
            .subscribe(object : OverSeaProgressSubscriber<PhoneLoginEntity>() {
                override fun call(t: PhoneLoginEntity) {
                    clickable = true
                    pending = null
                    val account = t.account?.toAccount()
                    account?.type = 2
                    account?.loginAccount = username
                    MDKOSTracker.trackLogin(1, 3)
                    LoginManager.getInstance().afterLogin(t.isReactivateRequired, t.isDeviceGrantRequired,
                        t.isVnRealNameRequired, false, account, null, INTERFACE_ID, LoginManager.ACCOUNT_LOGIN_MODEL)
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
