package com.landaren.platform.account.oversea.sdk.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.landaren.platform.account.oversea.sdk.webview.js.JsBridge

/**
 * The WebView of the account pages: JavaScript on and JsBridge exposed as window.TorvoVexJSSDK.
 * The back key goes back in the page history, else to the processor the current page set.
 */
@SuppressLint("SetJavaScriptEnabled")
class TorvoVexWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : WebView(context, attrs) {

    private var backProcessor: ((Int) -> Unit)? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(JsBridge(this), JS_OBJECT_NAME)
    }

    /** processor gets CODE_BACK when the user leaves the page with the back key. */
    fun setDefaultCustomBackProcessor(processor: (Int) -> Unit) {
        backProcessor = processor
    }

    /** Returns false when nobody took the back key. */
    fun handleBack(): Boolean {
        if (canGoBack()) {
            goBack()
            return true
        }
        val processor = backProcessor ?: return false
        processor(CODE_BACK)
        return true
    }

    companion object {
        const val JS_OBJECT_NAME = "TorvoVexJSSDK"
        const val CODE_BACK = -20451
    }
}
