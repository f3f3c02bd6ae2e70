package com.dalvivex.sdk.platform.common.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.landaRen.support.utils.DrawableUtils

/**
 * One sign-in option in the social list: the method's icon and its name; a tap anywhere picks it.
 */
class SocialOptionView(context: Context) : LinearLayout(context) {

    private val iconView = ImageView(context)
    private val descView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = UiColors.dp(context, 10)
        setPadding(padding, padding, padding, padding)
        val size = UiColors.dp(context, 32)
        addView(iconView, LayoutParams(size, size))
        descView.setTextColor(UiColors.TITLE)
        descView.setPadding(padding, 0, 0, 0)
        addView(descView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    fun setContent(icon: String, desc: String, listener: View.OnClickListener) {
        iconView.setImageDrawable(DrawableUtils.createNinePatch(context, icon))
        descView.text = desc
        setOnClickListener(listener)
    }
}
