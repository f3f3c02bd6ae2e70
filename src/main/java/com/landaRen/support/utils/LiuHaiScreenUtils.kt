package com.landaRen.support.utils

import android.app.Activity
import android.os.Build
import android.view.WindowManager

/** Display-cutout ("notch") handling for SDK windows. */
object LiuHaiScreenUtils {
    /**
     * With [useCutout] the window may draw into the cutout area on the short edges (API 28+),
     * otherwise it never does.
     */
    @JvmStatic
    fun deal(activity: Activity?, useCutout: Boolean) {
        val window = activity?.window ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = if (useCutout) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            }
            window.attributes = lp
        }
    }
}
