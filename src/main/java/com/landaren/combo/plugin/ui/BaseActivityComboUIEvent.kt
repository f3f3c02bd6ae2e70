/*
 * Ties a screen to the activity it starts. startActivity records the target class name and puts
 * the screen last on a shared watch list. One process-wide lifecycle callback binds each newly
 * created activity of that class to the newest waiting screen. The activity is held weakly, and
 * close finishes it only if it still exists. A configuration change only clears that reference, so
 * the recreated activity is bound again; a real destruction drops the screen from the list, runs
 * onDestroyed and removes it from UIStack.
 */
package com.landaren.combo.plugin.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * A screen drawn by an activity of its own: [startActivity] opens it, [close] finishes it through
 * [closeActivity], and the activity's destruction ends the presenter's lifecycle.
 */
abstract class BaseActivityComboUIEvent<T : IUILifecycle?>(interfaceId: String) :
    AbstractComboUIEvent<T>(interfaceId) {

    private var defaultUILifecycle: IUILifecycle? = null
    private var activityLikeListener: IActivityLikeListener? = null
    private var activityClassName: String? = null
    private var activityRef: WeakReference<Activity>? = null

    /** The lifecycle to report to in place of [lifecyclePresenter]. */
    fun registerDefaultUILifecycle(lifecycle: IUILifecycle) {
        defaultUILifecycle = lifecycle
    }

    fun registerActivityLikeListener(listener: IActivityLikeListener) {
        activityLikeListener = listener
    }

    /**
     * A registered default lifecycle takes precedence over the presenter for every callback that
     * the base class routes through lifecycle().
     */
    override fun lifecycle(): IUILifecycle? = defaultUILifecycle ?: lifecyclePresenter

    /** Starts this screen's activity and follows it until it is destroyed. */
    fun startActivity(context: Context, intent: Intent) {
        // The callback matches on this name; an intent without an explicit component leaves it
        // null, so no activity is ever bound to this screen.
        activityClassName = intent.component?.className
        watch(context.applicationContext as? Application)
        context.startActivity(intent)
    }

    /** Finishes the screen's activity. */
    open fun closeActivity(activity: Activity) {
        activity.finish()
    }

    override fun close() {
        // Does nothing when the activity has not been created yet or has already been collected.
        activityRef?.get()?.let { closeActivity(it) }
    }

    private fun onCreated(activity: Activity) {
        activityRef = WeakReference(activity)
        activityLikeListener?.onActivityCreated(activity)
    }

    private fun onDestroyedActivity(activity: Activity) {
        activityRef = null
        activityLikeListener?.onActivityDestroyed(activity)
        onDestroyed()
        if (UIStack.uiStacks.contains(this)) {
            UIStack.remove(this)
        }
    }

    private companion object {
        /** The screens whose activity is starting or open, newest last. */
        private val watched = ArrayList<BaseActivityComboUIEvent<*>>()
        /**
         * Registered once per process. A call with no Application skips registration, and a later
         * call can still register.
         */
        private var registered = false

        fun BaseActivityComboUIEvent<*>.watch(application: Application?) {
            synchronized(watched) {
                watched.remove(this)
                watched.add(this)
            }
            if (registered || application == null) return
            registered = true
            application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    val owner = synchronized(watched) {
                        // Only screens still without a live activity qualify, and the last started
                        // wins, so starting the same class twice binds the new activity to the
                        // newer screen.
                        watched.lastOrNull { it.activityClassName == activity.javaClass.name && it.activityRef?.get() == null }
                    }
                    owner?.onCreated(activity)
                }

                override fun onActivityDestroyed(activity: Activity) {
                    val owner = synchronized(watched) {
                        watched.firstOrNull { it.activityRef?.get() === activity }
                            ?.also { if (!activity.isChangingConfigurations) watched.remove(it) }
                    }
                    // The screen stays watched and its presenter keeps running; clearing the
                    // reference lets onActivityCreated bind the recreated activity again.
                    if (activity.isChangingConfigurations) {
                        owner?.let {
                            it.activityRef = null
                            it.activityLikeListener?.onActivityDestroyed(activity)
                        }
                        return
                    }
                    owner?.onDestroyedActivity(activity)
                }

                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            })
        }
    }
}
