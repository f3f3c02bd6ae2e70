package com.landaRen.support.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/** Small UI helpers. */
object Tools {
    /** Hides the soft keyboard from whichever view of [activity] holds it. */
    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
