/*
 * Gives the SDK's views their colours as plain Int constants that they pass straight to
 * setTextColor or setBackgroundColor, with no shared state or call order.
 */
package com.torvinor.support.base

import android.content.res.ColorStateList

/** The SDK's UI palette (ARGB colours). */
object UIConfigCenter {
    object Colors {
        /**
         * Hex literals above Int.MAX_VALUE are Long in Kotlin; toInt() keeps the low 32 bits, so
         * each colour becomes a negative Int with the same ARGB bits, e.g. 0xFF333333 gives
         * -13421773.
         */
        const val TITLE_TEXT = 0xFF333333.toInt()
        const val SUBTITLE_TEXT = 0xFF666666.toInt()
        const val BODY_TEXT = 0xFF8E8E8E.toInt()
        const val CIPHER_TEXT = 0xFFB2B2B2.toInt()
        const val WARNING_TEXT = 0xFFEB5757.toInt()
        const val TEXT_INTERACT = 0xFF3B8BE8.toInt()
        const val TEXT_INTERACT_PRESS = 0xFF2F6FBA.toInt()
        // A state list: the login buttons hand it to setTextColor as one.
        val TEXT_OINTERACT: ColorStateList get() = ColorStateList.valueOf(0xFF999999.toInt())
        const val BTN_TEXT_PRIMARY = 0xFFFFFFFF.toInt()
        const val BTN_TEXT_PRIMARY_DEFAULT = 0x80FFFFFF.toInt()
        const val BTN_TEXT_SECONDARY = 0xFF333333.toInt()
        const val LIST_STROKE = 0xFFE5E5E5.toInt()
        const val MODULE_FILL = 0xFFF5F5F5.toInt()
        const val SWITCH_CIRCLE_ICON = 0xFFFFFFFF.toInt()
        const val SWITCH_OFF_BG = 0xFFCCCCCC.toInt()
        const val SWITCH_ON_BG = 0xFF3B8BE8.toInt()
        /**
         * Same RGB as SWITCH_ON_BG with alpha 0x80, so roughly half opaque.
         */
        const val SWITCH_ON_BG_D = 0x803B8BE8.toInt()
    }
}
