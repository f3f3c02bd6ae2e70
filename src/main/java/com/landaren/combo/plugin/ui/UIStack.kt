/*
 * Tracks open combo UI events as a stack whose top is the last list element, and fires a single
 * registered close listener when the UI flow is left with nothing open. Both remove and
 * interruptUI require that ActivityManager reports no activity before firing. They differ in that
 * remove ignores alert events, while interruptUI also fires when only an alert remains.
 */
package com.landaren.combo.plugin.ui

import android.content.Intent
import com.landaRen.support.utils.ActivityManager
import com.landaRen.support.utils.LogUtils
import java.util.LinkedList

object UIStack {

    val uiStacks = LinkedList<IComboUIEvent>()
    private var closeListener: () -> Unit = {}
    private val alertUIEvents = setOf("Common.Alert", "Common.PopupDialog")

    val EMPTY_EVENT = object : IComboUIEvent {
        override fun elements(): List<ComboElement> {
            return emptyList()
        }

        override fun updateUI(elements: List<ComboElement>) {
        }

        override fun closeUI() {

        }

        override fun showUI() {

        }

        override fun notifyMessage(msgId: Int, msgParams: String) {
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        }

        override fun onBackPressed() {
        }

        override fun onDestroyed() {
        }

        override fun eventId(): String {
            return ""
        }
    }

    fun push(event: IComboUIEvent) {
        uiStacks.offerLast(event)
    }

    /**
     * LinkedList.removeLast throws NoSuchElementException on an empty stack, whereas peek returns
     * null instead.
     */
    fun pop(): IComboUIEvent {
        return uiStacks.removeLast()
    }

    fun remove(event: IComboUIEvent) {
        val eventId = event.eventId()
        // Removes the first equal entry; the close check runs even if the event was not in the
        // stack.
        uiStacks.remove(event)
        // Removing an alert event never fires the listener here, even when the stack becomes
        // empty.
        if (!alertUIEvents.contains(eventId) &&
            uiStacks.size == 0 &&
            !ActivityManager.getInstance().hasActivity()
        ) {
            closeListener()
            LogUtils.w("login_cancel_in: ${event.eventId()}")
        }
    }

    fun interruptUI() {
        if ((uiStacks.size == 1 && alertUIEvents.contains(lastEventId()))
            || uiStacks.size == 0) {
            if (!ActivityManager.getInstance().hasActivity())
            {
                closeListener()
                LogUtils.w("login_cancel_in: interrupt")
            }
        }
    }

    fun peek(): IComboUIEvent? {
        return uiStacks.peekLast()
    }

    fun contains(eventId: String): Boolean {
        return uiStacks.any { it.eventId() == eventId }
    }

    fun lastEventId(): String {
        return peek()?.eventId() ?: ""
    }

    fun size(): Int {
        return uiStacks.size
    }

    /**
     * Replaces any earlier listener; calling this with no argument resets it to a no-op.
     */
    fun registerCloseListener(closeListener: () -> Unit = {}) {
        this.closeListener = closeListener
    }

}
