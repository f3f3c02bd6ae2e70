/*
 * Makes an activity's status bar transparent and lets its layout extend beneath it.
 */
package com.landaRen.support.utils

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

/** Status bar styling. */
object StatusBarUtils {
    /** Lays the content out under a fully transparent status bar. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun setTransparent(activity: Activity) {
        val window = activity.window ?: return
        // statusBarColor only takes effect with the system-bar-backgrounds flag set and the
        // translucent flag clear, hence both flag calls come first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        // OR-ing keeps the decor view's existing visibility flags.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
}
