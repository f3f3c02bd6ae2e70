package com.torvinor.support.base

import android.os.Bundle
import android.util.Log

/**
 * Base of screens shown for a UI event: the screen is built in [onCreateSafe], and a screen that
 * fails to build closes instead of crashing the game. [isOnSaveInstance] tells whether the state
 * was saved (the screen is being rebuilt by the system).
 */
abstract class BaseUIEventActivity : BaseLifeCyleActivity() {
    var isOnSaveInstance = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            onCreateSafe(savedInstanceState)
        } catch (t: Throwable) {
            Log.e("BaseUIEventActivity", "${javaClass.simpleName} failed to build, closing", t)
            finish()
        }
    }

    /** Builds the screen; an exception here closes it. */
    open fun onCreateSafe(savedInstanceState: Bundle?) {
    }
}
