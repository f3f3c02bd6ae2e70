package com.torvovex.ui.custom

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.landaren.platform.account.oversea.sdk.webview.TorvoVexWebView
import com.landaren.platform.account.oversea.sdk.webview.webclient.BaseWebViewClient
import com.torvinor.support.basewebview.common.utils.ScreenUtils
import com.torvinor.support.basewebview.joypad.IJoyPadCloseEventProcessor
import com.torvinor.support.basewebview.joypad.JoyPadConfig

/**
 * The frame of the passport web pages (PassportWebActivity): a navigation bar with back and close
 * buttons above the account SDK's [TorvoVexWebView]. When a page cannot load, an error view that
 * reloads it on a tap takes the web view's place; closing fades the frame out first. A gamepad's
 * close button reaches the page like back.
 */
@SuppressLint("ViewConstructor")
internal class PassportWebContainer(context: Context) : LinearLayout(context) {

    val navigationBar: FrameLayout = FrameLayout(context)
    val webView: TorvoVexWebView = TorvoVexWebView(context)

    private val backButton = barButton("\u2039", Gravity.START)
    private val closeButton = barButton("\u2715", Gravity.END)
    private val errorView = TextView(context)
    private val content = FrameLayout(context)

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        navigationBar.setBackgroundColor(Color.WHITE)
        navigationBar.addView(backButton)
        navigationBar.addView(closeButton)
        addView(navigationBar, LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.getPx(context, 88)))

        // Pages that bring no client of their own (all but the microblog sign-in) show the error
        // view when their main document fails.
        webView.webViewClient = BaseWebViewClient().apply {
            subscriber = object : BaseWebViewClient.LoadUrlSubscriber {
                override fun onError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    if (request?.isForMainFrame == true) showErrorPage()
                }
            }
        }
        errorView.apply {
            text = OSTools.getString("web_page_load_error")
            setTextColor(Color.DKGRAY)
            gravity = Gravity.CENTER
            visibility = GONE
            setOnClickListener {
                visibility = GONE
                webView.visibility = VISIBLE
                webView.reload()
            }
        }
        content.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        content.addView(errorView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun setBackOnClickListener(listener: OnClickListener) = backButton.setOnClickListener(listener)

    fun setCloseOnClickListener(listener: OnClickListener) = closeButton.setOnClickListener(listener)

    /**
     * While the game has the gamepad on (JoyPadConfig), its close button (B, or A for close-button
     * type 2, swapped when A and B are exchanged) goes to the page shown, as back would.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val page = (context as? SdkActivity)?.page as? IJoyPadCloseEventProcessor
        if (page != null && JoyPadConfig.joyPadComboEnable && JoyPadConfig.getJoyPadEnable() == 1 &&
            JoyPadConfig.joyPadCloseEnable && event.keyCode == joyPadCloseKey()
        ) {
            return event.action != KeyEvent.ACTION_UP || page.onJoyPadCloseEvent()
        }
        return super.dispatchKeyEvent(event)
    }

    private fun joyPadCloseKey(): Int {
        val useA = (JoyPadConfig.joyPadCloseButtonType == 2) != (JoyPadConfig.getJoyPadExchange() == 1)
        return if (useA) KeyEvent.KEYCODE_BUTTON_A else KeyEvent.KEYCODE_BUTTON_B
    }

    /** Puts the error view in the web view's place until the user taps it to reload. */
    fun showErrorPage() {
        webView.visibility = GONE
        errorView.visibility = VISIBLE
    }

    /** Fades the frame out, then runs [onEnd] (the page finishes its host there). */
    fun closeAfterAnimation(onEnd: () -> Unit) {
        animate().cancel()
        animate().alpha(0f).setDuration(CLOSE_ANIMATION_MS).withEndAction(onEnd).start()
    }

    private fun barButton(label: String, gravity: Int): TextView = TextView(context).apply {
        text = label
        setTextColor(Color.BLACK)
        this.gravity = Gravity.CENTER
        val size = ScreenUtils.getPx(context, 88)
        layoutParams = FrameLayout.LayoutParams(size, FrameLayout.LayoutParams.MATCH_PARENT, gravity)
    }

    private companion object {
        const val CLOSE_ANIMATION_MS = 200L
    }
}
