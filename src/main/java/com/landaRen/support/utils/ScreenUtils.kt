package com.landaRen.support.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import kotlin.math.min

/**
 * Design sizes to device pixels: the UI is drawn for a 750-unit-wide design, scaled by the
 * shorter real screen side so portrait and landscape give the same size.
 */
object ScreenUtils {
    private const val DESIGN_WIDTH = 750f

    private fun shortSide(context: Context): Int {
        val dm = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        if (wm != null) {
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(dm)
        } else {
            dm.setTo(context.resources.displayMetrics)
        }
        return min(dm.widthPixels, dm.heightPixels)
    }

    /** A design size given as a float, in whole pixels (for layout sizes). */
    @JvmStatic
    fun getDesignPx(context: Context, designPx: Float): Int =
        (designPx / DESIGN_WIDTH * shortSide(context)).toInt()

    /** A design size given as an int, in exact pixels (for text sizes). */
    @JvmStatic
    fun getDesignPx(context: Context, designPx: Int): Float =
        designPx / DESIGN_WIDTH * shortSide(context)
}
