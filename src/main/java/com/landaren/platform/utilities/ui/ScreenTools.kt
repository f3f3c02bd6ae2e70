/*
 * Reads the display's full pixel size and the first display cutout's bounds. Width and height both
 * come from one metrics helper that asks the window manager for real metrics.
 */
package com.landaren.platform.utilities.ui

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

/** Real screen size and the display cutout ("notch"). */
object ScreenTools {
    /**
     * Real metrics cover the whole display. When no WindowManager service comes back, the
     * resources' metrics are copied instead.
     */
    private fun metrics(context: Context): DisplayMetrics {
        val dm = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        if (wm != null) {
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(dm)
        } else {
            dm.setTo(context.resources.displayMetrics)
        }
        return dm
    }

    @JvmStatic
    fun getScreenWidth(context: Context): Int = metrics(context).widthPixels

    @JvmStatic
    fun getScreenHeight(context: Context): Int = metrics(context).heightPixels

    /** The first cutout's rectangle in window pixels, or null without a cutout (or before API 28). */
    @JvmStatic
    fun getLiuHaiRect(activity: Activity?): Rect? {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        // Returns null when any link is missing: no window, no root insets (for example, the decor
        // view is not attached) or no cutout.
        val cutout = activity.window?.decorView?.rootWindowInsets?.displayCutout ?: return null
        // Hands back a new Rect, so the caller can change it freely.
        return cutout.boundingRects.firstOrNull()?.let { Rect(it) }
    }
}
