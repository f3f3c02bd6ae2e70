package com.landaren.combo.framework

import android.content.Intent

/**
 * What happened to the game's activity, as told to LifecycleManager's observers. Observers match
 * by identity; an activity result carries its data in [activityResultData].
 */
enum class ActivityStatus {
    ON_RESUME,
    ON_ACTIVITY_RESULT,
    ON_CONFIGURATION_CHANGED;

    class ActivityResultData(val requestCode: Int, val resultCode: Int, val data: Intent?)

    @Volatile
    var activityResultData: ActivityResultData? = null
}
