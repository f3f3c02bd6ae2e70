/*
 * Puts a window into full-screen immersive mode with the system bars hidden and, from Android P
 * on, lets its content reach under the display cutout.
 */
package com.torvinor.support.base.utils

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

/** Window set-up for the SDK's full-screen pages. */
object WindowUtils {
    /** Full screen with hidden bars (sticky immersive), drawn into the display cutout. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun onWindowCreate(window: Window?) {
        // A null window is ignored.
        window ?: return
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // With sticky immersive, a swipe shows the bars only for a while, and the layout flags lay
        // content out as if the bars were absent.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
    }
}
