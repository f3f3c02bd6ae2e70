package com.dalvivex.sdk.platform.common.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A modal spinner, with [message] under it when one is given. It cannot be cancelled by the
 * user; whoever shows it dismisses it.
 */
class SimpleLoadingDialog(context: Context, message: String? = null) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        val padding = UiColors.dp(context, 20)
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(UiColors.DIM)
                cornerRadius = UiColors.dp(context, 10).toFloat()
            }
        }
        box.addView(ProgressBar(context))
        if (!message.isNullOrEmpty()) {
            box.addView(TextView(context).apply {
                text = message
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(0, UiColors.dp(context, 10), 0, 0)
            })
        }
        setContentView(box)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
