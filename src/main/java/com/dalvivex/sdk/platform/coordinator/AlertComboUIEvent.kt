/*
 * Shows a one-button alert on the current activity. showAlertUI registers the default event,
 * stores the cancelable flag in the companion, registers the message and button elements with the
 * event returned for the interface id, and asks that event to show. show() reads those two
 * elements back to build the dialog, and close() dismisses it. The flag and the lazily made
 * default event are shared by every alert.
 */
package com.dalvivex.sdk.platform.coordinator

import com.landaren.combo.dialog.OneButtonTitleDialog
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.IUILifecycle
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.views.OneButtonTitleDialogLayout
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * The SDK's "Common.Alert": a message with one button. The button runs the element's action and
 * closes the alert; a cancelable alert also closes on back or outside taps.
 */
class AlertComboUIEvent : AbstractComboUIEvent<IUILifecycle>(INTERFACE_ID) {

    /**
     * The dialog now on screen, held so that a later show or close can dismiss it.
     */
    private var dialog: OneButtonTitleDialog? = null

    override val lifecyclePresenter: IUILifecycle
        get() = IUILifecycle.NONE

    override fun show() {
        // With no current activity nothing is shown, and any earlier dialog stays as it was.
        val activity = ComboApplication.getCurrentActivity() ?: return
        val manager = elementsManager()
        val message = manager.getElement(MESSAGE)
        val button = manager.getElement(BUTTON)
        // Dismissing first means a second alert replaces the one already open instead of stacking
        // on it.
        dialog?.dismiss()
        dialog = OneButtonTitleDialog(activity, null, message.text, button.text,
            object : OneButtonTitleDialogLayout.OnClickListener {
                override fun onClick() {
                    closeUI()
                    // The action gets an empty JSON object and no callback.
                    button.invocation.invoke(JSONObject(), null)
                }
            }).apply {
            // This reads the companion's flag, so it is the value passed to the latest showAlertUI
            // call.
            setCancelable(cancelable)
            setOnCancelListener { closeUI() }
            show()
        }
    }

    override fun close() {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        const val INTERFACE_ID = "Common.Alert"
        private const val MESSAGE = "Common.Alert.Message"
        private const val BUTTON = "Common.Alert.Button"

        private val defaultAlert by lazy { AlertComboUIEvent() }
        private var cancelable = true

        /** Shows [message] with a [buttonText] button that runs [action]. */
        fun showAlertUI(
            message: String,
            buttonText: String,
            cancelable: Boolean,
            action: (JSONObject, INormalCallback) -> Unit
        ) {
            ReplaceableUIManager.registerDefaultInterfaceImpl(defaultAlert)
            this.cancelable = cancelable
            val event = ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID)
            val manager = event.elementsManager()
            manager.registerElement(ComboElementFactory.baseElement(MESSAGE, { _, _ -> }, message, true, null))
            manager.registerElement(ComboElementFactory.baseElement(BUTTON, action, buttonText, true, null))
            event.showUI()
        }
    }
}
