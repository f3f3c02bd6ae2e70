/*
 * Shows the default loading interface on the current activity and checks that it appears as a
 * showing dialog on top of the UI stack. It then checks that closing it dismisses the dialog and
 * empties the stack.
 */
package com.dalvivex.sdk.platform.coordinator

import android.app.Activity
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.plugin.ui.UIStack
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SimpleLoadingUIEventTest {

    @Test
    fun defaultLoadingOpensOnTheCurrentActivityAndCloses() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ComboApplication.setGameActivity(activity)
        // Cleared first so that entries left by other tests cannot change the stack size asserted
        // at the end.
        UIStack.uiStacks.clear()

        ReplaceableUIManager.registerDefaultInterfaceImpl(SimpleLoadingUIEvent())
        ReplaceableUIManager.showUserInterface("Common.Loading")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Common.Loading", UIStack.lastEventId())

        // Closed through the registered event, not through the dialog itself.
        ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
        assertFalse(dialog.isShowing)
        assertEquals(0, UIStack.size())
    }
}
