package com.dalvivex.sdk.platform.common.view

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import com.dalvivex.sdk.platform.common.utils.OSTools

/**
 * A confirmation sheet at the bottom of the screen: confirm reports 1, cancel reports 0; either
 * closes the sheet first.
 */
class TwoBottomBtnDialog(activity: Activity, private val onClick: OnClick) : Dialog(activity) {

    interface OnClick {
        fun onClick(which: Int)
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val padding = UiColors.dp(activity, 12)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.WHITE)
        }
        val confirm = MainStyleButton(activity).apply {
            text = OSTools.getString("tips_confirm")
            setOnClickListener { choose(1) }
        }
        val cancel = Button(activity).apply {
            text = OSTools.getString("cancel")
            isAllCaps = false
            setTextColor(UiColors.SECONDARY_TEXT)
            setOnClickListener { choose(0) }
        }
        val height = UiColors.dp(activity, 44)
        box.addView(confirm, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        box.addView(cancel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        setContentView(box)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun choose(which: Int) {
        dismiss()
        onClick.onClick(which)
    }
}
