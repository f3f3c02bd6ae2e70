package com.dalvivex.sdk.platform.common.utils

import android.content.Context

/**
 * Design sizes of the platform SDK's screens in device pixels; the same scale as the shared
 * [com.landaRen.support.utils.ScreenUtils], which it hands to.
 */
object ScreenUtils {
    /** A design size given as a float, in whole pixels (for layout sizes). */
    @JvmStatic
    fun getDesignPx(context: Context, designPx: Float): Int =
        com.landaRen.support.utils.ScreenUtils.getDesignPx(context, designPx)

    /** A design size given as an int, in exact pixels (for text sizes). */
    @JvmStatic
    fun getDesignPx(context: Context, designPx: Int): Float =
        com.landaRen.support.utils.ScreenUtils.getDesignPx(context, designPx)
}
