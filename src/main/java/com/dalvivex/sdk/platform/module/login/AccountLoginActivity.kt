package com.dalvivex.sdk.platform.module.login

import android.content.Intent
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.coordinator.AccountLoginComboUIEvent
import com.dalvivex.sdk.platform.config.SdkConfig

/**
 * The account login screen: an account field (filled from the "username" of the screen's
 * pending bundle or extra), a password field and a login button, besides the guest and provider buttons of the login screens.
 */
class AccountLoginActivity(sdkActivity: SdkActivity, intent: Intent) :
    FlexibleLoginActivity<AccountLoginActivity, AccountLoginPresenter>(sdkActivity, intent) {

    val accountInput = EditText(sdkActivity).apply {
        hint = OSTools.getString("login_account")
        setSingleLine()
        // back2AccountLogin hands the account over in the screen's pending bundle
        setText(AccountLoginComboUIEvent.takePendingBundle()?.getString("username") ?: intent.getStringExtra("username") ?: "")
    }

    val passwordInput = EditText(sdkActivity).apply {
        hint = OSTools.getString("password")
        setSingleLine()
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    val loginButton = Button(sdkActivity).apply {
        text = OSTools.getString("login")
        setOnClickListener {
            if (mPresenter.clickable) {
                mPresenter.check(accountInput.text.toString().trim(), passwordInput.text.toString())
            }
        }
    }

    init {
        val layout = LinearLayout(sdkActivity).apply {
            orientation = LinearLayout.VERTICAL
            val match = ViewGroup.LayoutParams.MATCH_PARENT
            val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
            addView(accountInput, LinearLayout.LayoutParams(match, wrap))
            addView(passwordInput, LinearLayout.LayoutParams(match, wrap))
            addView(loginButton, LinearLayout.LayoutParams(match, wrap))
            getLoginSelectLayouts(0).forEach { addView(it, LinearLayout.LayoutParams(match, wrap)) }
        }
        sdkActivity.setContentView(layout)
    }

    override fun getPresenter(): AccountLoginPresenter = AccountLoginComboUIEvent.newPresenter()

    /** Beyond three ways to sign in, the first two and "more", which opens the rest (MoreLoginActivity). */
    override fun getPlatforms(): List<String?> {
        val platforms = ArrayList<String?>()
        if (SdkConfig.getInstance().initConfig.supportGuestLogin()) platforms.add("ts")
        platforms.addAll(SdkConfig.getInstance().initConfig.supportOtherLogin())
        return if (platforms.size > 3) platforms.take(2) + "more" else platforms
    }

    /** Back leaves the login: the channel hears a cancel. */
    override fun onBackPressed(clearTop: Boolean) {
        super.onBackPressed(clearTop)
        LoginManager.getInstance().loginCancel()
    }
}
