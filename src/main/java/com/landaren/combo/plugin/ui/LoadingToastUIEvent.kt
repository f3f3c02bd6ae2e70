/*
 * Shows and hides a loading dialog on the current activity, holding at most one dialog at a time.
 * The text is read from the element when the dialog is shown, so it has to be set before `show()`.
 */
package com.landaren.combo.plugin.ui

import com.dalvivex.sdk.platform.common.view.SimpleLoadingDialog
import com.torvinor.openapi.ComboApplication

/**
 * The SDK's "Common.LoadingToast": a loading dialog with the text of element
 * "Common.LoadingToast.Text" on the current activity.
 */
internal class LoadingToastUIEvent : AbstractComboUIEvent<IUILifecycle>(ReplaceableUIManager.LOADING_TOAST) {

    /**
     * This is null before the first `show()` and after `close()`.
     */
    private var dialog: SimpleLoadingDialog? = null

    override val lifecyclePresenter: IUILifecycle
        get() = IUILifecycle.NONE

    override fun show() {
        // When there is no current activity, nothing is shown and any earlier dialog stays as it
        // was.
        val activity = ComboApplication.getCurrentActivity() ?: return
        // Any dialog still open from an earlier `show()` is dismissed first, so a repeated show
        // replaces it and doesn't stack a second one.
        dialog?.dismiss()
        val text = elementsManager().getElement(ReplaceableUIManager.LOADING_TOAST_TEXT).text
        dialog = SimpleLoadingDialog(activity, text).also { it.show() }
    }

    override fun close() {
        dialog?.dismiss()
        dialog = null
    }
}
