package com.landaren.combo.plugin.ui

import android.content.Intent

/**
 * The lifecycle that a screen reports to the presenter behind it: created when shown, back key,
 * activity results and destruction. Every callback does nothing unless overridden.
 */
interface IUILifecycle {
    fun onCreate() {}

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onBackPressed() {}

    fun onDestroy() {}

    companion object {
        /** For screens that have no presenter of their own. */
        @JvmField
        val NONE: IUILifecycle = object : IUILifecycle {}
    }
}
