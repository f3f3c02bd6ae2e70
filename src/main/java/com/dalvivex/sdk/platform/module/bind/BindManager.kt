/*
 * Singleton for account binding. guestBindAccount stores the caller's BindCallback and, after init
 * and for a type 3 current account, registers the bind-account UI flow and routes to guest bind
 * selection; callbackSuccess and callbackFailed later report to that stored callback.
 * bindSuccessTips opens SdkActivity on the tips screen with the account data. needBindEmail uses
 * the current account and the product config to decide whether to prompt for an email, and
 * bindEmail routes to that screen. Each member first offers the call to the companion's
 * RuntimeDirector and skips its body when redirected.
 */
package com.dalvivex.sdk.platform.module.bind

import android.text.TextUtils
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.support.ToastUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.UIEventCoordinator
import com.dalvivex.sdk.platform.callback.BindCallback
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.init.InitManager
import com.dalvivex.sdk.platform.router.MDKOSRouter
import android.content.Intent

class BindManager private constructor() {
    /**
     * Starts as the "guest_bind_account_notice" string and is reset to it on every one-argument
     * guestBindAccount call; the getter and setter redirect at indexes 0 and 1.
     */
    var notice: String? = OSTools.getString("guest_bind_account_notice")
        get() {
            if (m__m != null && m__m!!.isRedirect(0)) {
                return m__m!!.invocationDispatch(0, this, *ArrayHelper.EMPTY) as String?
            }
            return field
        }
        set(value) {
            if (m__m != null && m__m!!.isRedirect(1)) {
                m__m!!.invocationDispatch(1, this, value)
                return
            }
            field = value
        }

    /**
     * Order matters: the one-argument overload resets notice to the default, so the caller's text
     * is assigned afterwards. It is assigned even when that overload returned early because init
     * had not happened.
     */
    fun guestBindAccount(callback: BindCallback?, notice: String?) {
        if (m__m != null && m__m!!.isRedirect(2)) {
            m__m!!.invocationDispatch(2, this, callback, notice)
            return
        }
        this.guestBindAccount(callback)
        this.notice = notice
    }

    /**
     * Holds the most recent callback passed in, including null. It is stored before the init
     * check, so it is replaced even when the flow does not start.
     */
    private var callback: BindCallback? = null

    /**
     * 游客绑定账户
     * @param callback
     */

    fun guestBindAccount(callback: BindCallback?) {
        if (m__m != null && m__m!!.isRedirect(3)) {
            m__m!!.invocationDispatch(3, this, callback)
            return
        }
        notice = OSTools.getString("guest_bind_account_notice")
        this.callback = callback
        // Without init only an error is logged: no toast is shown and the callback is not called.
        if (!InitManager.isInit) {
            LogUtils.e("invoke guestBindPhone but is not init before!")
            return
        }
        val instance = SdkConfig.getInstance()
        // Only a type 3 account continues; a missing account or any other type gets the
        // "guest_bind_failed" toast, and the stored callback is not invoked.
        if (instance.getCurrentAccountEntity() != null &&
            instance.getCurrentAccountEntity().type == 3
        ) {
            UIEventCoordinator.getInstance().registerBindAccountUIFlow()
            MDKOSRouter.gotoGuestBindSelect()
        } else {
            ToastUtils.show(OSTools.getString("guest_bind_failed"))
        }
    }

    /**
     * 绑定成功后提示
     * @param username 账号
     * @param guestId
     * @param aid
     * @param token
     */
    fun bindSuccessTips(username: String, guestId: String?, aid: String?, token: String?) {
        if (m__m != null && m__m!!.isRedirect(4)) {
            m__m!!.invocationDispatch(4, this, username, guestId, aid, token)
            return
        }
        val activity = ComboApplication.getCurrentActivity()
        // The "model" extra names the screen class SdkActivity should host, and the other extras
        // carry the account data to it. FLAG_ACTIVITY_CLEAR_TOP removes any activities above an
        // existing SdkActivity in the task.
        val intent = Intent(activity, SdkActivity::class.java)
        intent.putExtra("model", "com.dalvivex.sdk.platform.module.bind.BindSuccessTipsActivity")
        intent.putExtra("username", username)
        intent.putExtra("guest_id", guestId)
        intent.putExtra("aid", aid)
        intent.putExtra("token", token)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    /**
     * 绑定成功更新的信息
     */
    fun callbackSuccess(guestId: String?, aid: String?, token: String?) {
        if (m__m != null && m__m!!.isRedirect(5)) {
            m__m!!.invocationDispatch(5, this, guestId, aid, token)
            return
        }
        // Does nothing when no callback has been stored.
        if (callback != null) {
            callback!!.onSuccess(guestId, aid, token)
        }
    }

    /**
     * 绑定失败更新信息
     */
    fun callbackFailed() {
        if (m__m != null && m__m!!.isRedirect(6)) {
            m__m!!.invocationDispatch(6, this, *ArrayHelper.EMPTY)
            return
        }
        if (callback != null) {
            // Failures always report the fixed text "bind failed".
            callback!!.onFailed("bind failed")
        }
    }

    /**
     * 是否需要绑定邮箱
     * @return Boolean
     */
    fun needBindEmail(): Boolean {
        // Returns true only for a type 2 account with a non-empty name, an empty email and an
        // "email_bind_remind" entry that is Boolean true. If "disable_email_bind_skip" is Boolean
        // true, the answer is true with no interval check. Otherwise an absent
        // "email_bind_remind_interval" gives false, a non-numeric interval gives true, and a
        // numeric one is compared with the days since the last stored time.
        if (m__m != null && m__m!!.isRedirect(7)) {
            return m__m!!.invocationDispatch(7, this, *ArrayHelper.EMPTY) as Boolean
        }
        val instance = SdkConfig.getInstance()
        if (instance.getCurrentAccountEntity() == null) {
            return false
        }
        if (instance.getCurrentAccountEntity().type == 2
            && !TextUtils.isEmpty(instance.getCurrentAccountEntity().name)
            && TextUtils.isEmpty(instance.getCurrentAccountEntity().email)
            && ConfigCenter.prodConfig().getConfig().containsKey("email_bind_remind")
        ) {
            val remind = ConfigCenter.prodConfig().getConfig().get("email_bind_remind")
            if (remind is Boolean && remind) {
                var disableSkip = false
                if (ConfigCenter.prodConfig().getConfig().containsKey("disable_email_bind_skip")) {
                    val skip = ConfigCenter.prodConfig().getConfig().get("disable_email_bind_skip")
                    if (skip is Boolean) {
                        disableSkip = skip
                    }
                }
                if (!disableSkip) {
                    // Key for the time of the last prompt, kept per uid; this method only reads
                    // it.
                    val key = "oversea_bind_email_dialog_time_" + instance.getCurrentAccountEntity().uid
                    // 距上次弹出已满配置的天数才再次提醒
                    if (ConfigCenter.prodConfig().getConfig().containsKey("email_bind_remind_interval")) {
                        var interval = ConfigCenter.prodConfig().getConfig().get("email_bind_remind_interval")
                        // An Int interval is converted so that Int and Double behave alike; any
                        // other type, such as a String, fails the Double check and returns true.
                        if (interval is Int) {
                            interval = interval.toDouble()
                        }
                        if (interval !is Double) {
                            return true
                        }
                        // 8.64E7 is the number of milliseconds in a day. Example: an interval of
                        // 7.5 floors to 7; a stored time 3 days ago gives 3 < 7, so the method
                        // falls through to false, and 8 days ago gives true.
                        val days = Math.floor(interval)
                        val lastTime = PreferenceTools.getLong(ComboApplication.getContext(), key)
                        if (!((System.currentTimeMillis() - lastTime) / 8.64E7 < days)) {
                            return true
                        }
                    }
                    return false
                }
                return true
            }
        }
        return false
    }

    fun bindEmail() {
        if (m__m != null && m__m!!.isRedirect(8)) {
            m__m!!.invocationDispatch(8, this, *ArrayHelper.EMPTY)
            return
        }
        MDKOSRouter.gotoBindEmail()
    }

    private object BindManagerHolder {
        @JvmField
        var m__m: RuntimeDirector? = null
        /**
         * Created once, on first access to BindManagerHolder; the getter can return a redirected
         * instance instead.
         */
        val holder: BindManager = BindManager()
            get() {
                if (m__m != null && m__m!!.isRedirect(0)) {
                    return m__m!!.invocationDispatch(0, this, *ArrayHelper.EMPTY) as BindManager
                }
                return field
            }
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null

        /**
         * A separate director used only by the instance property, not by member methods, which use
         * m__m.
         */
        private var companionDirector: RuntimeDirector? = null

        /**
         * 获取单例
         */
        var instance: BindManager = BindManagerHolder.holder
            /**
             * 获取单例
             */
            get() {
                // Begins as the holder's object, but once the setter replaces it the getter
                // returns the replacement.
                if (companionDirector != null && companionDirector!!.isRedirect(0)) {
                    return companionDirector!!.invocationDispatch(0, this, *ArrayHelper.EMPTY) as BindManager
                }
                return field
            }
            /**
             * 设置单例
             * @param bindManager BindManager
             */
            set(bindManager) {
                if (companionDirector != null && companionDirector!!.isRedirect(1)) {
                    companionDirector!!.invocationDispatch(1, this, bindManager)
                    return
                }
                field = bindManager
            }
    }
}
