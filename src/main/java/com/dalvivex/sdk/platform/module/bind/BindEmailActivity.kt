/*
 * The screen collects an email and a six-digit mail code, and it talks to its presenter in steps.
 * The send button asks the presenter for a risk check. When a captcha is needed, the presenter
 * calls startMMT, and the captcha result then sends the code. getCaptchaSuccess only relabels the
 * button. bind checks the inputs on the device before asking for a ticket. The challenge field is
 * shared between startMMT and the captcha callback, and closing the screen reports the current
 * account as the login result.
 */
package com.dalvivex.sdk.platform.module.bind

import android.content.Intent
import android.text.InputType
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.mvp.BaseMvpActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.view.InputLayout
import com.dalvivex.sdk.platform.common.view.MainStyleButton
import com.dalvivex.sdk.platform.common.view.SimpleLayout
import com.dalvivex.sdk.platform.common.view.UiColors
import com.dalvivex.sdk.platform.config.GeeTestCallback
import com.dalvivex.sdk.platform.config.ManMachineVerify
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import org.json.JSONObject

/**
 * Hosted screen (SdkActivity, "model" extra) that suggests binding an email to the signed-in
 * account: email, mail code and its send button, bind button. Extra "bind_email_source": 1 from
 * the new-device remind, 2 (default) after a login. Closing it ends the login as it stands.
 */
class BindEmailActivity(sdkActivity: SdkActivity, intent: Intent) :
    BaseMvpActivity<BindEmailPresenter>(sdkActivity, intent) {

    /**
     * Any value passes through unchanged. close treats every value other than 2 like 1, and Layout
     * tests only for 1.
     */
    private val source = intent.getIntExtra("bind_email_source", 2)
    /**
     * These views are declared above the init block, so they exist when init sets them up and
     * hands this screen to Layout, whose content adds them.
     */
    private val email = InputLayout(sdkActivity, 1, OSTools.getString("input_email"))
    private val captcha = InputLayout(sdkActivity, 2, OSTools.getString("input_mail_capture"))
    private val getCode = MainStyleButton(sdkActivity)

    /** Risk-check data of a pending captcha challenge ("request_id"). */
    private var challenge: JSONObject? = null

    /**
     * Each call builds a new presenter bound to this screen.
     */
    override fun getPresenter(): BindEmailPresenter = BindEmailPresenter(this)

    init {
        email.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        captcha.setInputType(InputType.TYPE_CLASS_NUMBER)
        // The cap of six matches the length rule in bind.
        captcha.setMaxLength(6)
        getCode.text = OSTools.getString("input_get_code")
        // Each click starts a new check, with no guard against repeated taps.
        getCode.setOnClickListener { sendCode() }
        val layout = Layout(sdkActivity, this)
        layout.setCloseOnClickListener { close() }
        layout.setBackOnClickListener { onBackPressed(false) }
        sdkActivity.setContentView(layout)
    }

    private fun sendCode() {
        // Only emptiness is checked here, and the email format is left to the server.
        if (email.text.isEmpty()) {
            ReplaceableUIManager.showToast(OSTools.getString("email_empty"))
            return
        }
        // The source goes along with the email. Per startMMT, a captcha challenge comes back
        // through that method.
        mPresenter.check(source, email.text)
    }

    private fun bind() {
        val code = captcha.text
        // Checks run in order and stop at the first failure. For example, a filled email with the
        // code "12345" shows the invalid-code toast. Only an email plus six digits reach
        // createTicket.
        when {
            email.text.isEmpty() -> ReplaceableUIManager.showToast(OSTools.getString("email_empty"))
            code.isEmpty() -> ReplaceableUIManager.showToast(OSTools.getString("captcha_mail_empty"))
            code.length != 6 -> ReplaceableUIManager.showToast(OSTools.getString("invaild_mail_captcha"))
            else -> mPresenter.createTicket(source, email.text, code)
        }
    }

    /** The risk check asks for a captcha challenge first; its result sends the mail code. */
    fun startMMT(json: JSONObject) {
        // Kept so the callback can read the request id later. A newer startMMT call replaces it.
        challenge = json
        ManMachineVerify.startGeeTest(mSdkActivity, json, object : GeeTestCallback {
            override fun onSuccess(result: String?) {
                // Only success is handled. A null or empty result ends quietly, with no code sent
                // and no toast.
                if (result.isNullOrEmpty()) return
                // The result must parse as a JSON object. Its three captcha fields are read with
                // optString, so a missing field is sent as an empty string.
                val passed = JSONObject(result)
                // The email is read again at this point, so an edit made during the captcha is
                // what gets sent. A null challenge gives a null request id.
                mPresenter.sendCaptcha(
                    source, email.text, challenge?.optString("request_id"), passed.optString("geetest_challenge"),
                    passed.optString("geetest_seccode"), passed.optString("geetest_validate")
                )
            }
        })
    }

    /** The code went out: the button now offers to send it again. */
    fun getCaptchaSuccess() {
        // Only the label changes, and the button stays enabled.
        getCode.text = OSTools.getString("input_re_get_code")
    }

    private fun close() {
        // Source 2 is tracked with 1, and every other source with 3.
        MDKOSTracker.trackBind(if (source == 2) 1 else 3, 16)
        // The host closes before the result is reported.
        mSdkActivity.finish()
        // With no current account, no login result is reported at all.
        SdkConfig.getInstance().currentAccountEntity?.let {
            LoginManager.getInstance().loginResult(it.uid, it.token, false, it.country)
        }
    }

    /**
     * getContentView expects exts[0] to be the screen that this call passes last.
     */
    private class Layout(activity: SdkActivity, screen: BindEmailActivity) :
        SimpleLayout(activity, OSTools.getString("bind_email_oversea"), screen.source == 1,
            ViewGroup.LayoutParams.WRAP_CONTENT, true, false, screen) {

        override fun getContentView(vararg exts: Any?): android.view.View {
            // This is a plain cast, so any other extra would throw here.
            val screen = exts[0] as BindEmailActivity
            val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            val padding = UiColors.dp(context, 16)
            column.setPadding(padding, 0, padding, padding)
            column.addView(TextView(context).apply {
                text = OSTools.getString("suggest_bind_email")
                setTextColor(UiColors.TITLE)
            })
            column.addView(screen.email)
            val codeRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            // A zero width with weight 1 makes the code field take the space left over, while the
            // send button keeps its own width.
            codeRow.addView(screen.captcha, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            codeRow.addView(screen.getCode)
            column.addView(codeRow)
            // The bind button is built here rather than held in a field, and its clicks go to the
            // outer screen's private bind.
            column.addView(MainStyleButton(context).apply {
                text = OSTools.getString("bind_email_oversea")
                setOnClickListener { screen.bind() }
            })
            return column
        }
    }
}
