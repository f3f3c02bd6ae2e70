package com.landaren.combo.framework

import android.content.Intent
import java.util.Observable
import java.util.Observer

/**
 * Tells SDK screens and presenters about the game activity's resume, results and configuration
 * changes. The host forwards onActivityResult and onConfigurationChanged; resumes arrive from
 * LifecycleObservable.
 */
object LifecycleManager {

    private object Status : Observable() {
        fun post(status: ActivityStatus) {
            setChanged()
            notifyObservers(status)
        }
    }

    fun registerActivityObserver(observer: Observer) {
        Status.addObserver(observer)
    }

    fun unregisterActivityObserver(observer: Observer) {
        Status.deleteObserver(observer)
    }

    fun onResume() {
        Status.post(ActivityStatus.ON_RESUME)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ActivityStatus.ON_ACTIVITY_RESULT.activityResultData = ActivityStatus.ActivityResultData(requestCode, resultCode, data)
        Status.post(ActivityStatus.ON_ACTIVITY_RESULT)
    }

    fun onConfigurationChanged() {
        Status.post(ActivityStatus.ON_CONFIGURATION_CHANGED)
    }
}
