package com.dalvivex.sdk.platform.module.login.view

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig

/**
 * The login-method picker: a guest button (when guests may log in, and only when no account is
 * saved yet: [hasAccounts] false) and one button per provider of the init config
 * ("gl" 4, "fb" 5, "tw" 6).
 */
class SocialLoginLayout(
    context: Context,
    hasAccounts: Boolean,
    onGuest: () -> Unit,
    onProvider: (Int) -> Unit
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val config = SdkConfig.getInstance().initConfig
        if (config.supportGuestLogin() && !hasAccounts) {
            addView(Button(context).apply {
                text = OSTools.getString("guest_login")
                setOnClickListener { onGuest() }
            })
        }
        config.supportOtherLogin().forEach { code ->
            val type = PROVIDERS[code] ?: return@forEach
            addView(Button(context).apply {
                text = OSTools.getString("${code}_login")
                setOnClickListener { onProvider(type) }
            })
        }
    }

    private companion object {
        val PROVIDERS = mapOf("gl" to 4, "fb" to 5, "tw" to 6)
    }
}
