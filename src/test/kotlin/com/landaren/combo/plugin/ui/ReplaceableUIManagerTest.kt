package com.landaren.combo.plugin.ui

import android.app.Activity
import com.landaren.combo.account.os.noSdkScreenOpen
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplaceableUIManagerTest {

    /** A screen that records what it was asked to draw. */
    private class RecordingEvent(id: String) : AbstractComboUIEvent<IUILifecycle>(id) {
        val drawn = mutableListOf<String>()
        var open = false
        override val lifecyclePresenter: IUILifecycle get() = IUILifecycle.NONE
        override fun show() {
            open = true
            drawn += elements().map { "${it.tag}=${it.text}" }
        }
        override fun close() {
            open = false
        }
    }

    @Before
    fun setUp() {
        noSdkScreenOpen()
        UIStack.registerCloseListener()
    }

    @Test
    fun gameScreenWinsAndShowsElementsRegisteredBeforeItCame() {
        val id = "Test.Replaced"
        val default = RecordingEvent(id)
        ReplaceableUIManager.registerDefaultInterfaceImpl(default)
        ReplaceableUIManager.getInterfaceEvent(id).elementsManager()
            .registerElement(ComboElementFactory.baseElement("$id.Title", { _, _ -> }, "hello", true, null))

        val game = RecordingEvent(id)
        ReplaceableUIManager.registerInterfaceImpl(game)
        ReplaceableUIManager.showUserInterface(id)

        assertSame(game, ReplaceableUIManager.getInterfaceEvent(id))
        assertEquals(listOf("$id.Title=hello"), game.drawn)
        assertTrue(default.drawn.isEmpty())
        assertSame(game, UIStack.peek())

        ReplaceableUIManager.closeUserInterface(id)
        assertFalse(game.open)
        assertEquals(0, UIStack.size())
    }

    @Test
    fun closingTheLastScreenTellsTheListenerButAnAlertDoesNot() {
        // UIStack fires only when no activity is open
        var closed = 0
        UIStack.registerCloseListener { closed++ }
        val alert = RecordingEvent("Common.Alert")
        alert.showUI()
        alert.closeUI()
        assertEquals(0, closed)

        val screen = RecordingEvent("Test.Last")
        screen.showUI()
        screen.closeUI()
        assertEquals(1, closed)
    }

    @Test
    fun elementActionRunsWithTheScreensInputAndItsShowFlagsFollowMessages() {
        val id = "Test.Actions"
        val seen = mutableListOf<String>()
        val event = ReplaceableUIManager.getInterfaceEvent(id)
        event.elementsManager().registerElement(
            ComboElementFactory.baseElement("$id.Button", { json, _ -> seen += json.getString("email") }, "Go", true, null)
        )
        event.elementsManager().registerElement(ComboElementFactory.baseElement("$id.List", { _, _ -> }, "", true, null))

        val answered = ReplaceableUIManager.doAction("$id.Button", JSONObject().put("email", "a@b.c"), NoAnswer)
        event.elementsManager().getElement("$id.Button").invocation.invoke(JSONObject().put("email", "d@e.f"), null)
        event.notifyMessage(2, "[\"$id.List\"]")

        assertTrue(answered)
        assertFalse(ReplaceableUIManager.doAction("$id.Missing", JSONObject(), NoAnswer))
        assertEquals(listOf("a@b.c", "d@e.f"), seen)
        assertFalse(event.elementsManager().getElement("$id.List").isVisible())
    }

    @Test
    fun loadingToastShowsItsTextOnTheCurrentActivityAndCloses() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ComboApplication.setGameActivity(activity)

        ReplaceableUIManager.showToastWithLoading("Loading...")
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).contains("Loading..."))

        ReplaceableUIManager.closeToastWithLoading()
        assertFalse(dialog.isShowing)
    }

    private fun texts(view: android.view.View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private object NoAnswer : com.landaren.combo.interf.INormalCallback {
        override fun onSuccess(result: String?) {}
        override fun onFailed(code: Int, e: Exception?) {}
    }
}
