package com.dalvivex.sdk.platform.module.login.view

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvivex.sdk.platform.common.utils.OSTools

/**
 * The "more login methods" panel: a title (when [showTitle]) above the login-method buttons
 * that did not fit on the login screen.
 */
class MoreLoginLayout(
    context: Context,
    showTitle: Boolean,
    buttons: List<MultipleLoginLayout>
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        if (showTitle) addView(TextView(context).apply { text = OSTools.getString("more_login") })
        buttons.forEach { addView(it) }
    }
}
