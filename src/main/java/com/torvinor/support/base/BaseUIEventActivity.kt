package com.torvinor.support.base

import android.os.Bundle
import android.util.Log
import android.view.View

/**
 * Base of screens shown for a UI event: the screen is built in [onCreateSafe], and a screen that
 * fails to build closes instead of crashing the game. [isOnSaveInstance] tells whether the screen
 * has saved its state: a screen sets it when it saves the state and clears it when it restores it.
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

    /**
     * The view of [id] in the screen's layout. The screens built on this base look up views their
     * own layout declares, so a missing one is a layout error and fails here (which closes the
     * screen when it happens in [onCreateSafe]).
     */
    override fun <T : View> findViewById(id: Int): T =
        super.findViewById<T>(id) ?: throw IllegalStateException("no view ${resources.getResourceName(id)} in ${javaClass.simpleName}")

    /** Builds the screen; an exception here closes it. */
    open fun onCreateSafe(savedInstanceState: Bundle?) {
    }
}
