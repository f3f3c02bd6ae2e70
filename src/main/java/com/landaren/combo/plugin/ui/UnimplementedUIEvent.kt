package com.landaren.combo.plugin.ui

import android.util.Log

/**
 * Stands for an interface id that neither the game nor the SDK has an implementation for yet:
 * elements can be registered on it, and showing it is logged, since there is nothing to draw.
 */
internal class UnimplementedUIEvent(interfaceId: String) : AbstractComboUIEvent<IUILifecycle>(interfaceId) {

    override val lifecyclePresenter: IUILifecycle
        get() = IUILifecycle.NONE

    /** Not pushed on [UIStack]: nothing is on screen. */
    override fun showUI() {
        show()
    }

    override fun show() {
        Log.w("ReplaceableUI", "no implementation registered for ${eventId()}")
    }

    override fun close() {
        // nothing was drawn
    }
}
