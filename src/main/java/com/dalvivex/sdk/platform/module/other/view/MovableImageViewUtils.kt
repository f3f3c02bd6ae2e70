/*
 * Keeps at most one floating image layer attached to an activity's decor view and rebuilds it on
 * request. show records the activity weakly, registers one lifecycle observer on the first call,
 * and then builds the layer. handleMovableImageFrameLayout removes any existing layer before
 * creating a new one, and hide detaches the layer and clears the shared reference. All view work
 * is posted to the activity's UI thread.
 */
package com.dalvivex.sdk.platform.module.other.view

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout

import com.torvinor.framework.utils.ComboLog
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.trace.H5LogProxy
import com.landaren.platform.utilities.ui.ScreenTools

import java.lang.ref.WeakReference
import java.util.Observable

object MovableImageViewUtils {
    /**
     * The single shared layer. It is null when none is attached or when construction failed.
     */
    private var movableImageFrameLayout: FrameLayout? = null
    private var observerRegistered = false
    /**
     * Held weakly, so the lifecycle observer does not keep a finished activity alive. A cleared
     * reference makes the callback do nothing.
     */
    private var observedActivity: WeakReference<Activity>? = null

    fun show(activity: Activity?) {
        if (activity == null) {
            return
        }
        // The layer reads screen size and notch rect only when it is built, so it is rebuilt on
        // every configuration change. A single observer is registered and follows the activity
        // most recently passed to show.
        observedActivity = WeakReference(activity)
        if (!observerRegistered) {
            observerRegistered = true
            LifecycleManager.registerActivityObserver { _: Observable?, arg: Any? ->
                if (arg === ActivityStatus.ON_CONFIGURATION_CHANGED) {
                    observedActivity?.get()?.let { handleMovableImageFrameLayout(it) }
                }
            }
        }

        handleMovableImageFrameLayout(activity)
    }

    internal fun handleMovableImageFrameLayout(activity: Activity) {
        activity.runOnUiThread {
            val decorView = activity.window.decorView
            if (decorView is ViewGroup) {
                // Removing the old layer first keeps one layer per decor view, even when it is
                // rebuilt on a configuration change.
                if (movableImageFrameLayout != null) {
                    hide(activity)
                }

                val rect = ScreenTools.getLiuHaiRect(activity)
                try {
                    // Any throwable from the constructor, such as a failing clamp, is logged and
                    // reported. The field is then set to null, so nothing is added below.
                    movableImageFrameLayout = MovableImageFrameLayout(activity, rect)
                } catch (e: Throwable) {
                    ComboLog.e(
                        "MovableImageViewUtils handleMovableImageFrameLayout",
                        e
                    )
                    H5LogProxy.alarm(
                        -1000,
                        "MovableImage create error: " + e.message,
                        null
                    )
                    movableImageFrameLayout = null
                }

                movableImageFrameLayout?.let {
                    decorView.addView(it)
                }
            }
        }
    }

    internal fun hide(activity: Activity?) {
        if (activity == null) {
            return
        }

        activity.runOnUiThread {
            val decorView = activity.window.decorView
            if (decorView is ViewGroup) {
                decorView.removeView(movableImageFrameLayout)
                movableImageFrameLayout?.let {
                    // Detaches the layer from whatever parent holds it, then clears the field so a
                    // later show builds a fresh one.
                    if (it.parent != null) {
                        (it.parent as ViewGroup).removeView(it)
                    }

                    decorView.removeView(it)
                    movableImageFrameLayout = null
                }
            }
        }

    }
}
