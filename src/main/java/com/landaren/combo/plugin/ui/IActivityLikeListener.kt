package com.landaren.combo.plugin.ui

import android.app.Activity

/**
 * Told when the activity that a [BaseActivityComboUIEvent] started is created and destroyed.
 */
interface IActivityLikeListener {
    fun onActivityCreated(activity: Activity) {}

    fun onActivityDestroyed(activity: Activity) {}
}
