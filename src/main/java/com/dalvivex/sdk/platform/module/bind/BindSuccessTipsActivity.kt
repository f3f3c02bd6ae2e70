/*
 * The screen shows the linked account name from the "username" extra. Every way out goes through
 * leave: the OK button, the close control and back. leave reports the guest id, account id and
 * token at most once, guarded by the reported flag, then closes the host.
 */
package com.dalvivex.sdk.platform.module.bind

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.view.MainStyleButton
import com.dalvivex.sdk.platform.common.view.SimpleLayout
import com.dalvivex.sdk.platform.common.view.UiColors
import com.dalvivex.sdk.platform.module.BaseActivity

/**
 * Pseudo-activity (hosted by [SdkActivity], "model" extra) shown once a guest is linked to an
 * account: names the account, and on leaving, however it is left, hands the game the guest id,
 * the account id and token (extras "guest_id", "aid", "token") through [BindManager].
 */
class BindSuccessTipsActivity(sdkActivity: SdkActivity, intent: Intent) : BaseActivity(sdkActivity, intent) {

    /**
     * Guards against a second report, for example when OK is tapped and back is pressed before the
     * host has closed.
     */
    private var reported = false

    init {
        // A missing username shows empty text. leave is passed in as the layout's confirm action.
        val layout = TipsLayout(sdkActivity, intent.getStringExtra("username").orEmpty()) { leave() }
        layout.setCloseOnClickListener { leave() }
        sdkActivity.setContentView(layout)
    }

    /**
     * super is not called, so back never opens a back screen and only runs leave.
     */
    override fun onBackPressed(clearTop: Boolean) {
        leave()
    }

    private fun leave() {
        if (!reported) {
            reported = true
            // The extras are passed as they are, so any missing one arrives as null.
            BindManager.instance.callbackSuccess(
                intent.getStringExtra("guest_id"), intent.getStringExtra("aid"), intent.getStringExtra("token")
            )
        }
        // finish runs on every call, while the report happens only on the first.
        mSdkActivity.finish()
    }

    private class TipsLayout(activity: SdkActivity, username: String, onConfirm: () -> Unit) :
        SimpleLayout(activity, OSTools.getString("tips_register_success"), false, ViewGroup.LayoutParams.WRAP_CONTENT,
            true, false, username, onConfirm) {

        /**
         * The lambda's type is lost in the untyped extras, so casting it back is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun getContentView(vararg exts: Any?): View {
            val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            val padding = UiColors.dp(context, 16)
            column.setPadding(padding, 0, padding, padding)
            column.addView(TextView(context).apply {
                // exts[0] is the username, the first trailing argument of this layout's
                // constructor call.
                text = exts[0] as String
                setTextColor(UiColors.TITLE)
            })
            column.addView(MainStyleButton(context).apply {
                text = OSTools.getString("tips_ok")
                // exts[1] is onConfirm, so the OK button ends in leave.
                setOnClickListener { (exts[1] as () -> Unit)() }
            })
            return column
        }
    }
}
