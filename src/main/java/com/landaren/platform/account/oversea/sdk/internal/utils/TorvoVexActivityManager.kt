package com.landaren.platform.account.oversea.sdk.internal.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/** Tracks the resumed activity of the host app, for dialogs the SDK shows on top of it. */
object TorvoVexActivityManager : Application.ActivityLifecycleCallbacks {
    private var current: WeakReference<Activity>? = null
    private var registered = false

    fun init(application: Application) {
        if (!registered) {
            application.registerActivityLifecycleCallbacks(this)
            registered = true
        }
    }

    @JvmStatic
    fun getCurrentActivity(): Activity? = current?.get()?.takeUnless { it.isFinishing }

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() === activity) current = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
