/*
 * Shows and hides a SimpleLoadingDialog for the "Common.Loading" event. show builds a new dialog
 * on the current activity, stores it in dialog and displays it, and close later dismisses whatever
 * dialog is stored. Every accessor and method can be taken over by the shared m__m director at its
 * own index, 0 through 4.
 */
package com.dalvivex.sdk.platform.coordinator

import android.app.Activity
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.IUILifecycle
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.view.SimpleLoadingDialog

class SimpleLoadingUIEvent : AbstractComboUIEvent<IUILifecycle>("Common.Loading") {

    /**
     * Replaced on each show, so two shows in a row lose the first dialog's reference and close
     * dismisses only the second.
     */
    var dialog: SimpleLoadingDialog? = null
        get() {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                return runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY) as SimpleLoadingDialog?
            }
            return field
        }
        set(value) {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                runtimeDirector.invocationDispatch(1, this, value)
                return
            }
            field = value
        }

    override val lifecyclePresenter: IUILifecycle
        get() {
            val runtimeDirector = m__m
            return if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
                runtimeDirector.invocationDispatch(2, this, *ArrayHelper.EMPTY) as IUILifecycle
            } else IUILifecycle.NONE
        }

    override fun show() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(3, this, *ArrayHelper.EMPTY)
            return
        }
        val currentActivity: Activity = ComboApplication.getCurrentActivity()
        // The assignment goes through the setter before show is called, so a redirect at index 1
        // can keep the field from being stored.
        SimpleLoadingDialog(currentActivity).also { dialog = it }.show()
    }

    override fun close() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(4, this, *ArrayHelper.EMPTY)
            return
        }
        // Any exception from dismiss is printed and swallowed, so close never throws; dialog is
        // not cleared afterwards, and a close before any show does nothing through the safe call.
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
