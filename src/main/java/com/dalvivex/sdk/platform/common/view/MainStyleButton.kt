package com.dalvivex.sdk.platform.common.view

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.widget.Button
import com.dalvivex.sdk.platform.constants.Icon
import com.landaRen.support.utils.DrawableUtils

/**
 * The primary action button: white text on the primary image, darker while pressed and grey
 * while disabled. Its word is set by whoever shows it.
 */
open class MainStyleButton(context: Context) : Button(context) {

    init {
        gravity = Gravity.CENTER
        isAllCaps = false
        setTextColor(UiColors.PRIMARY_TEXT)
        stateListAnimator = null
        background = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), image("sdk/img/m_btn_primary_disable.png"))
            addState(intArrayOf(android.R.attr.state_pressed), image("sdk/img/m_btn_primary_pressed.png"))
            addState(intArrayOf(), image("sdk/img/m_btn_primary_default.png"))
        }
    }

    private fun image(path: String) = DrawableUtils.createNinePatch(context, Icon.getIconPath(path))
}
