/*
 * Builds all of its content once, at construction: a vertical, centered column with the tips text
 * above the two buttons, in that order. The buttons are private, so the host gives them behavior
 * only through the two setters below.
 */
package com.dalvivex.sdk.platform.module.login.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvivex.sdk.platform.common.utils.OSTools

/**
 * The reactivation screen: a notice that the account was deactivated, a "reactivate" button
 * (the main one) and a cancel button.
 */
class ReactivateAccountLayout(context: Context) : LinearLayout(context) {

    private val mainButton = Button(context).apply { text = OSTools.getString("reactivate_account") }
    private val cancelButton = Button(context).apply { text = OSTools.getString("combo_platform_cancel") }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(TextView(context).apply { text = OSTools.getString("reactivate_account_tips") })
        addView(mainButton)
        addView(cancelButton)
    }

    /**
     * Each setter replaces the button's earlier listener. Until one is set, a tap on that button
     * does nothing.
     */
    fun setMainStyleListener(listener: View.OnClickListener) = mainButton.setOnClickListener(listener)

    fun setCancelListener(listener: View.OnClickListener) = cancelButton.setOnClickListener(listener)
}
