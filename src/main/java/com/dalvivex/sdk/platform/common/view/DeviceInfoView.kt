package com.dalvivex.sdk.platform.common.view

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One row of the signed-in devices list: the device model over the time of its last login.
 */
class DeviceInfoView(context: Context) : LinearLayout(context) {

    val deviceModeView = TextView(context)
    val loginTimeView = TextView(context)

    init {
        orientation = VERTICAL
        val padding = UiColors.dp(context, 8)
        setPadding(padding, padding, padding, padding)
        deviceModeView.setTextColor(UiColors.TITLE)
        loginTimeView.setTextColor(UiColors.HINT)
        addView(deviceModeView)
        addView(loginTimeView)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }
}
