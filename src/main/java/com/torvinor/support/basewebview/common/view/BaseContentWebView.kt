/*
 * Builds a vertical frame of a navigation bar and a web view, and routes each page's postMessage
 * call through one static bridge table keyed by message type. A message arrives on the JavaScript
 * interface thread, is parsed and looked up there, and the matching bridge then runs on the main
 * thread through webView.post. Page start, page finish and page close are traced against this
 * frame's launchId; start, finish and main-frame load errors also go to the H5 log with
 * webviewName and webviewType. The bridges are shared by every frame, so registerBridge changes
 * what all frames answer from then on.
 */
package com.torvinor.support.basewebview.common.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.landaRen.sdk.inner.WebViewActivityTracker
import com.torvinor.support.basewebview.common.utils.ScreenUtils
import com.torvinor.support.basewebview.h5log.WebviewH5Log
import com.torvinor.support.basewebview.h5log.WebviewType
import com.torvinor.support.basewebview.js.BaseBridge
import com.torvinor.support.basewebview.js.GetAudioEffectsVolumeBridge
import com.torvinor.support.basewebview.js.GetBgmVolumeBridge
import com.torvinor.support.basewebview.js.GetMemoryBridge
import com.torvinor.support.basewebview.js.GetVoiceVolumeBridge
import com.torvinor.support.basewebview.js.GetVolumeBridge
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The frame of the SDK's full-screen web pages: a navigation bar (title and close button) above a
 * [WebView]. Pages talk to the native side with `window.combo.postMessage(json)`, where the json is
 * `{type, data, callback}`; each type is answered by the [BaseBridge] registered for it.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
open class BaseContentWebView(
    context: Context,
    title: String?,
    val webviewType: WebviewType = WebviewType.WEBVIEW_TYPE_ACTIVITY,
    val webviewName: String = ""
) : LinearLayout(context) {

    var navigationBar: View? = null
        private set

    val webView: WebView = WebView(context)

    private val titleView = TextView(context)

    /** This frame's launch, as the activity page reports name it. */
    private val launchId = UUID.randomUUID().toString()

    /** What the close button does; by default the hosting activity goes back. */
    var onCloseClick: () -> Unit = { (context as? Activity)?.onBackPressed() }

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        navigationBar = buildNavigationBar(title)
        // The bar is 88 design units high, scaled against the shorter screen side.
        addView(navigationBar, LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.getPx(context, 88)))
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Exposes postMessage to pages as window.combo; WebView calls it on a background thread,
        // not the main thread.
        webView.addJavascriptInterface(JsInterface(), JS_INTERFACE_NAME)
        webView.webViewClient = ReportingWebViewClient()
        // Height 0 with weight 1 gives the web view all the height left below the bar.
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun setTitle(title: String?) {
        titleView.text = title ?: ""
    }

    /** Fades the frame out, then runs [onEnd] (the host finishes there). */
    fun closeAfterAnimation(onEnd: () -> Unit) {
        // Cancelling first stops any running fade, so an earlier onEnd does not run and only the
        // last call's onEnd runs when its fade completes.
        animate().cancel()
        animate().alpha(0f).setDuration(CLOSE_ANIMATION_MS).withEndAction(onEnd).start()
    }

    private fun buildNavigationBar(title: String?): View {
        val bar = FrameLayout(context)
        bar.setBackgroundColor(Color.WHITE)
        titleView.text = title ?: ""
        titleView.setTextColor(Color.BLACK)
        titleView.gravity = Gravity.CENTER
        bar.addView(titleView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val close = TextView(context).apply {
            text = "\u2715"
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
            // onCloseClick is read at click time, so replacing it after construction still takes
            // effect.
            setOnClickListener { onCloseClick() }
        }
        val size = ScreenUtils.getPx(context, 88)
        bar.addView(close, FrameLayout.LayoutParams(size, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END))
        return bar
    }

    override fun onDetachedFromWindow() {
        // Reports the close with the URL shown at detach and the same launchId as the load traces.
        WebViewActivityTracker.traceActivityPageClose(webView.url, launchId)
        super.onDetachedFromWindow()
    }

    /** Runs a page message on the main thread, where bridges may touch the view. */
    internal fun dispatchMessage(message: String?) {
        val json = try {
            // A null message becomes an empty string, which JSONObject rejects, so it is reported
            // as invalid like any malformed JSON.
            JSONObject(message ?: "")
        } catch (e: Exception) {
            WebviewH5Log.h5Report("webview_js_message_invalid", webviewName, mapOf("message" to message), webviewType)
            return
        }
        val type = json.optString("type")
        // The map is concurrent, so this lookup may run alongside registerBridge; an unknown type
        // is reported and dropped, and the page gets no answer.
        val bridge = bridges[type]
        if (bridge == null) {
            WebviewH5Log.h5Report("webview_js_call_unknown", webviewName, mapOf("type" to type), webviewType)
            return
        }
        // optString gives "" when callback is absent; that becomes null so the bridge sees no
        // callback to answer.
        val callback = json.optString("callback").ifEmpty { null }
        // data is null when missing or not an object; the bridge runs later on the main thread,
        // after postMessage has returned to the page.
        webView.post { bridge.invoke(webView, json.optJSONObject("data"), callback, webviewType, webviewName) }
    }

    private inner class JsInterface {
        @JavascriptInterface
        fun postMessage(message: String?) {
            dispatchMessage(message)
        }
    }

    private inner class ReportingWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            WebViewActivityTracker.traceActivityPageLoadStart(url, launchId)
            WebviewH5Log.h5Report("webview_page_started", webviewName, mapOf("url" to url), webviewType)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            WebViewActivityTracker.traceActivityPageLoadFinish(url, launchId)
            WebviewH5Log.h5Report("webview_page_finished", webviewName, mapOf("url" to url), webviewType)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Only failures of the page document itself are reported; errors of images, scripts
            // and other subresources are ignored.
            if (request?.isForMainFrame == true) {
                WebviewH5Log.h5Report(
                    "webview_load_error", webviewName,
                    mapOf("url" to request.url?.toString(), "code" to error?.errorCode, "msg" to error?.description),
                    webviewType
                )
            }
        }
    }

    companion object {
        const val JS_INTERFACE_NAME = "combo"
        private const val CLOSE_ANIMATION_MS = 200L

        /**
         * Filled once when the class loads; registerBridge replaces any built-in bridge of the
         * same type.
         */
        private val bridges = ConcurrentHashMap<String, BaseBridge>().apply {
            put("get_volume", GetVolumeBridge())
            put("get_bgm_volume", GetBgmVolumeBridge())
            put("get_voice_volume", GetVoiceVolumeBridge())
            put("get_audio_effects_volume", GetAudioEffectsVolumeBridge())
            put("get_memory", GetMemoryBridge())
        }

        /** Makes [bridge] answer page messages of [type] in every web page (a module's own bridges). */
        @JvmStatic
        fun registerBridge(type: String, bridge: BaseBridge) {
            bridges[type] = bridge
        }
    }
}
