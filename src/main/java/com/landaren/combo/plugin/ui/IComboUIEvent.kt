package com.landaren.combo.plugin.ui

import android.content.Intent

/**
 * A screen addressed by its interface id: it is shown and closed, carries named elements that a
 * replacement UI draws, and receives the host's lifecycle events.
 */
interface IComboUIEvent {
    fun elements(): List<ComboElement>

    /** Pushes changed elements to the screen that is showing them. */
    fun updateUI(elements: List<ComboElement>)

    fun closeUI()

    fun showUI()

    /** 1 shows and 2 hides the elements whose ids are listed in the JSON array [msgParams]. */
    fun notifyMessage(msgId: Int, msgParams: String)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun onBackPressed()

    fun onDestroyed()

    fun eventId(): String
}
