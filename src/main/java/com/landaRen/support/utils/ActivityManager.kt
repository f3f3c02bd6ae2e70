package com.landaRen.support.utils

import android.app.Activity

/**
 * Keeps the SDK screens that are open (by name, in opening order) and tells a listener when the
 * last one closes.
 */
class ActivityManager private constructor() {

    /** Told when the last SDK screen has closed. */
    interface OnActivityListener {
        fun onActivityEmpty()
    }

    private val activities = LinkedHashMap<String, Activity?>()
    private var emptyListener: OnActivityListener? = null

    fun setActivityEmptyListener(listener: OnActivityListener?) {
        emptyListener = listener
    }

    /** Called by the SDK screen host when a screen named [name] opens. */
    @Synchronized
    fun onCreate(name: String, activity: Activity?) {
        activities[name] = activity
    }

    /** Drops the screen named [name]; when none is left the listener hears of it. */
    fun onDestroy(name: String, activity: Activity?) {
        val empty = synchronized(this) {
            val removed = activities.remove(name) != null
            removed && activities.isEmpty()
        }
        if (empty) emptyListener?.onActivityEmpty()
    }

    @Synchronized
    fun hasActivity(): Boolean = activities.isNotEmpty()

    companion object {
        private val instance = ActivityManager()

        @JvmStatic
        fun getInstance(): ActivityManager = instance
    }
}
