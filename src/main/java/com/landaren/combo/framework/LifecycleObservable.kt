package com.landaren.combo.framework

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.torvinor.openapi.ComboApplication

/**
 * Whether the app is in the foreground, from the count of started activities: the first start
 * brings it to the foreground, the last stop sends it to the background. Observers hear both.
 * It hooks the application's activity callbacks when the first observer registers (or on
 * [init]); activities already started then count as one.
 */
object LifecycleObservable {

    /** Override the transitions of interest. */
    open class ApplicationLifecycleCallback {
        open fun onForeground() {}
        open fun onBackground() {}
    }

    private val observers = mutableListOf<ApplicationLifecycleCallback>()
    private var started = 0
    private var hooked = false

    fun registerApplicationObserver(callback: ApplicationLifecycleCallback) {
        synchronized(observers) { observers.add(callback) }
        (ComboApplication.getContext()?.applicationContext as? Application)?.let { init(it) }
    }

    fun unregisterApplicationObserver(callback: ApplicationLifecycleCallback) {
        synchronized(observers) { observers.remove(callback) }
    }

    @Synchronized
    fun init(application: Application) {
        if (hooked) return
        hooked = true
        if (ComboApplication.getCurrentActivity() != null) started = 1
        application.registerActivityLifecycleCallbacks(Counter)
    }

    fun isForeground(): Boolean = started > 0

    internal fun onStarted() {
        started++
        if (started == 1) each { it.onForeground() }
    }

    internal fun onStopped() {
        if (started == 0) return
        started--
        if (started == 0) each { it.onBackground() }
    }

    private fun each(action: (ApplicationLifecycleCallback) -> Unit) {
        synchronized(observers) { observers.toList() }.forEach(action)
    }

    private object Counter : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) = onStarted()
        override fun onActivityStopped(activity: Activity) = onStopped()
        override fun onActivityResumed(activity: Activity) = LifecycleManager.onResume()
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
