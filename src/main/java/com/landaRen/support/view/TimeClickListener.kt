package com.landaRen.support.view

import android.os.SystemClock
import android.view.View

/**
 * A click listener that ignores clicks coming within [interval] ms of the last accepted one, so a
 * double tap does not start an action twice.
 */
abstract class TimeClickListener @JvmOverloads constructor(private val interval: Long = 500L) :
    View.OnClickListener {
    private var lastClick = 0L

    final override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClick != 0L && now - lastClick < interval) return
        lastClick = now
        onSingleClick(v)
    }

    abstract fun onSingleClick(v: View)
}
