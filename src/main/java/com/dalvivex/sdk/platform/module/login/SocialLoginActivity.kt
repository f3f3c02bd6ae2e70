/*
 * Builds the social login choice screen on an SdkActivity. Construction creates a
 * SocialLoginLayout, wires its guest action and platform clicks to the presenter, and sets it as
 * the activity's content view. getPlatforms lists the login options enabled by the SDK init
 * config, and getPresenter creates a SocialLoginPresenter and starts it. The mLayout accessors and
 * both methods first check m__m redirection, with indexes 0 to 3, before running their own code.
 */
package com.dalvivex.sdk.platform.module.login

import android.content.Intent
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.login.view.SocialLoginLayout

/**
 * <p /> 登录选择界面
 */
class SocialLoginActivity(activity: SdkActivity, intent: Intent) :
        FlexibleLoginActivity<SocialLoginActivity, SocialLoginPresenter>(activity, intent) {

    companion object {

        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * Null until init assigns it; if setter index 1 is redirected, the backing field is not
     * written.
     */
    var mLayout: SocialLoginLayout? = null
        get() {
            val m__m = SocialLoginActivity.m__m
            if (m__m != null && m__m.isRedirect(0)) {
                return m__m.invocationDispatch(0, this, ArrayHelper.EMPTY) as SocialLoginLayout
            } else {
                return field
            }
        }
        set(layout) {
            val m__m = SocialLoginActivity.m__m
            if (m__m != null && m__m.isRedirect(1)) {
                m__m.invocationDispatch(1, this, layout)
            } else {
                field = layout
            }
        }

    override fun getPlatforms(): List<String>
        {
            val m__m = SocialLoginActivity.m__m
            if (m__m != null && m__m.isRedirect(3)) {
                return m__m.invocationDispatch(3, this, ArrayHelper.EMPTY) as List<String>
            } else {
                // "ts" comes first when guest login is supported, then the config's other types in
                // order; with guest support and others [a, b] the result is ["ts", a, b].
                val platforms = ArrayList<String>()
                if (SdkConfig.getInstance().initConfig.supportGuestLogin()) {
                    platforms.add("ts")
                }
                platforms.addAll(SdkConfig.getInstance().initConfig.supportOtherLogin())
                return platforms
            }
        }

    init {

        // The flag is true when getAccountListCountExcludeThirdParty is non-zero; the lambdas read
        // mPresenter only when clicked, calling guestLogin or passing the clicked type to
        // handleOnClick.
        mLayout = SocialLoginLayout(activity, PassportOSHelper.getAccountListCountExcludeThirdParty() != 0L,
                { mPresenter.guestLogin() },
                { type -> mPresenter.handleOnClick(type) })

        // Runs after mLayout is assigned, so the activity shows the layout built just above.
        activity.setContentView(mLayout)
    }

    override fun getPresenter(): SocialLoginPresenter {
        val m__m = SocialLoginActivity.m__m
        if (m__m != null && m__m.isRedirect(2)) {
            return m__m.invocationDispatch(2, this, ArrayHelper.EMPTY) as SocialLoginPresenter
        } else {
            val presenter = SocialLoginPresenter()
            // onCreate runs before the presenter is returned, so callers receive it already
            // started.
            presenter.onCreate()
            return presenter
        }
    }
}
