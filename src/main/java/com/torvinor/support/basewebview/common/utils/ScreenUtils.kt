/*
 * Scales a design size to pixels against the screen's shorter side, so one value fits both
 * portrait and landscape.
 */
package com.torvinor.support.basewebview.common.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import kotlin.math.min

/** Design sizes of the web pages' native frame (750-unit-wide design) to pixels. */
object ScreenUtils {
    @JvmStatic
    fun getPx(context: Context, designPx: Int): Int {
        val dm = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        if (wm != null) {
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(dm)
        } else {
            dm.setTo(context.resources.displayMetrics)
        }
        // E.g. 88 on a 1080x2400 screen gives 88 / 750 * 1080 = 126.72, truncated to 126.
        return (designPx / 750f * min(dm.widthPixels, dm.heightPixels)).toInt()
    }
}
