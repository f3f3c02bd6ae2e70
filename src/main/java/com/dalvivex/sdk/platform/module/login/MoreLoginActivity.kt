/*
 * Builds a list of login platforms from SdkConfig's init config and shows the result of
 * getLoginSelectLayouts(1) in a MoreLoginLayout, or finishes at once when that result is empty.
 * Like dispatchTouchEvent, each override of FlexibleLoginActivity first offers its index to the
 * companion m__m and runs its own logic only when not redirected. The presenter is taken from
 * AccountLoginComboUIEvent rather than created here, and back navigation names
 * AccountLoginActivity by its class-name string.
 */
package com.dalvivex.sdk.platform.module.login

import android.content.Intent
import android.view.MotionEvent
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.coordinator.AccountLoginComboUIEvent
import com.dalvivex.sdk.platform.module.login.view.MoreLoginLayout

class MoreLoginActivity(activity: SdkActivity, intent: Intent) :
    FlexibleLoginActivity<MoreLoginActivity, AccountLoginPresenter>(activity, intent) {
    override fun getPlatforms(): List<String> {
        if (m__m != null && m__m!!.isRedirect(0)) {
            return m__m!!.invocationDispatch(
                0,
                this,
                *ArrayHelper.EMPTY
            ) as List<String>
        }
        // When guest login is supported, it goes first as "ts", followed by the other configured
        // platforms in config order.
        val loginList: MutableList<String> = ArrayList()
        if (SdkConfig.getInstance().initConfig.supportGuestLogin()) {
            loginList.add("ts")
        }
        loginList.addAll(SdkConfig.getInstance().initConfig.supportOtherLogin())
        // With more than three platforms, the first two are dropped from this list.
        if (loginList.size > 3) {
            loginList.removeAt(0)
            loginList.removeAt(0)
        }
        return loginList
    }

    override fun getPresenter(): AccountLoginPresenter =
        if (m__m != null && m__m!!.isRedirect(1)) {
            m__m!!.invocationDispatch(1, this, *ArrayHelper.EMPTY) as AccountLoginPresenter
        } else AccountLoginComboUIEvent.presenter!!

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return if (m__m != null && m__m!!.isRedirect(
                3
            )
        ) {
            m__m!!.invocationDispatch(
                3,
                this,
                ev
            ) as Boolean
        } else if (ev.pointerCount <= 1) super.dispatchTouchEvent(ev) else true // multi-touch is consumed
    }

    override fun getBackModel(): String {
        return if (m__m != null && m__m!!.isRedirect(
                2
            )
        ) {
            m__m!!.invocationDispatch(
                2,
                this,
                *ArrayHelper.EMPTY
            ) as String
        } else "com.dalvivex.sdk.platform.module.login.AccountLoginActivity"
    }

    /**
     * The director sits in the companion, so one m__m serves every instance of this class.
     */
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    init {
        val loginSelectLayouts = getLoginSelectLayouts(1)
        // An empty selection closes the screen instead of showing an empty MoreLoginLayout.
        if (loginSelectLayouts.isEmpty()) {
            finish()
        } else {
            activity.setContentView(
                MoreLoginLayout(
                    activity, true,
                    loginSelectLayouts
                )
            )
        }
    }
}
