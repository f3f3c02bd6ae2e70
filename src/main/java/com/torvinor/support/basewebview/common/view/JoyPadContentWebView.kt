package com.torvinor.support.basewebview.common.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import com.torvinor.support.basewebview.h5log.WebviewType
import com.torvinor.support.basewebview.joypad.IJoyPadCloseEventProcessor
import com.torvinor.support.basewebview.joypad.JoyPadConfig

/**
 * A web page frame that a gamepad can close: when the game has turned the gamepad on
 * ([JoyPadConfig]), the close button (B, or A for close-button type 2, swapped when the game
 * exchanges A and B) goes to [joyPadCloseEventProcessor].
 */
@SuppressLint("ViewConstructor")
open class JoyPadContentWebView(
    context: Context,
    title: String?,
    webviewType: WebviewType = WebviewType.WEBVIEW_TYPE_ACTIVITY,
    webviewName: String = ""
) : BaseContentWebView(context, title, webviewType, webviewName) {

    var joyPadCloseEventProcessor: IJoyPadCloseEventProcessor? = null

    // Held here because JoyPadConfig keeps its subscribers only weakly.
    private val onConfigChange: () -> Unit = { applyFocus() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        JoyPadConfig.subscribeOnConfigChange(onConfigChange)
        applyFocus()
    }

    override fun onDetachedFromWindow() {
        JoyPadConfig.unsubscribeOnConfigChange(onConfigChange)
        super.onDetachedFromWindow()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (joyPadActive() && JoyPadConfig.joyPadCloseEnable && event.keyCode == closeKeyCode()) {
            if (event.action == KeyEvent.ACTION_UP) {
                return joyPadCloseEventProcessor?.onJoyPadCloseEvent() ?: false
            }
            return joyPadCloseEventProcessor != null
        }
        return super.dispatchKeyEvent(event)
    }

    private fun joyPadActive() = JoyPadConfig.joyPadComboEnable && JoyPadConfig.getJoyPadEnable() == 1

    private fun closeKeyCode(): Int {
        val useA = (JoyPadConfig.joyPadCloseButtonType == 2) != (JoyPadConfig.getJoyPadExchange() == 1)
        return if (useA) KeyEvent.KEYCODE_BUTTON_A else KeyEvent.KEYCODE_BUTTON_B
    }

    // Key events reach only a focused view, so the frame takes focus while the gamepad is on.
    private fun applyFocus() {
        val active = joyPadActive()
        isFocusable = active
        isFocusableInTouchMode = active
        if (active) requestFocus()
    }
}
