package com.landaren.combo.plugin.ui

import android.content.Intent

/**
 * A replaceable screen registered under [interfaceId]. Subclasses draw it in [show] and take it
 * down in [close]; [showUI]/[closeUI] also keep [UIStack] and the presenter's lifecycle in step.
 * Elements live in [ReplaceableUIManager] per interface id, so they survive a replacement.
 */
abstract class AbstractComboUIEvent<T : IUILifecycle?>(private val interfaceId: String) : IComboUIEvent {

    /** The presenter that receives this screen's lifecycle. */
    abstract val lifecyclePresenter: T

    /** Draws the screen. */
    protected abstract fun show()

    /** Takes the screen down. */
    protected abstract fun close()

    override fun eventId(): String = interfaceId

    fun elementsManager(): IElementsManager = ReplaceableUIManager.elementsManager(interfaceId)

    override fun elements(): List<ComboElement> = elementsManager().elements()

    override fun showUI() {
        // Shown again: it moves to the top instead of standing twice on the stack
        UIStack.uiStacks.remove(this)
        UIStack.push(this)
        lifecycle()?.onCreate()
        show()
    }

    override fun closeUI() {
        close()
        if (UIStack.uiStacks.contains(this)) {
            UIStack.remove(this)
        }
    }

    /** Keeps the changed elements; a screen that draws them redraws in its override. */
    override fun updateUI(elements: List<ComboElement>) {
        val manager = elementsManager()
        elements.forEach { manager.registerElement(it) }
    }

    override fun notifyMessage(msgId: Int, msgParams: String) {
        val visible = when (msgId) {
            1 -> true
            2 -> false
            else -> return
        }
        val ids = org.json.JSONArray(msgParams)
        val changed = (0 until ids.length()).map { i ->
            elementsManager().getElement(ids.getString(i)).also { it.setVisible(visible) }
        }
        updateUI(changed)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        lifecycle()?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        lifecycle()?.onBackPressed()
    }

    override fun onDestroyed() {
        lifecycle()?.onDestroy()
    }

    /** Where the lifecycle callbacks go. */
    protected open fun lifecycle(): IUILifecycle? = lifecyclePresenter
}
