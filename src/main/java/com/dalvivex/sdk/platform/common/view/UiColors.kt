package com.dalvivex.sdk.platform.common.view

import android.content.Context
import android.graphics.Color
import android.util.TypedValue

/** Colours and sizes shared by the platform views built in code. */
internal object UiColors {
    val TITLE = Color.parseColor("#1F2329")
    val CONTENT = Color.parseColor("#4E5661")
    val HINT = Color.parseColor("#9AA1AB")
    val PRIMARY_TEXT = Color.WHITE
    val SECONDARY_TEXT = Color.parseColor("#1F2329")
    val LINK = Color.parseColor("#2F6FDE")
    val DIM = Color.parseColor("#99000000")

    fun dp(context: Context, value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics
    ).toInt()
}
