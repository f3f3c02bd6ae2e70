package com.torvinor.support.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import com.landaRen.support.utils.DrawableUtils
import com.torvinor.support.base.Icon
import com.torvinor.support.base.UIConfigCenter

/**
 * The SDK's main (primary) button: the skin's primary button image, pressed state included, with
 * white centred text on one line.
 */
open class MainStyleButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WordWrapTextView(context, attrs) {
    init {
        gravity = Gravity.CENTER
        maxLines = 1
        isClickable = true
        setTextColor(UIConfigCenter.Colors.BTN_TEXT_PRIMARY)
        background = DrawableUtils.newSelector(
            DrawableUtils.createNinePatch(context, Icon.getIcon("sdk/img/m_btn_primary_default.png")),
            DrawableUtils.createNinePatch(context, Icon.getIcon("sdk/img/m_btn_primary_pressed.png"))
        )
    }
}
