/*
 * Checks GetMemoryBridge's reply to a page: free memory in megabytes plus the test run's starting
 * memory and time from AutoTestConfig, and no reply at all when no callback name is given. The
 * reply arrives as JavaScript that the web view evaluates once the main looper runs.
 */
package com.torvinor.support.basewebview.js

import android.os.Looper
import android.webkit.WebView
import android.app.Activity
import org.robolectric.Robolectric
import com.torvinor.support.basewebview.autotest.AutoTestConfig
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GetMemoryBridgeTest {

    /** A web view on screen, so that posted work runs. */
    private fun shownWebView(): WebView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return WebView(activity).also { activity.setContentView(it) }
    }

    /** The JSON the page's callback function is called with. */
    private fun answer(webView: WebView, callback: String): JSONObject {
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(webView).lastEvaluatedJavascript
        val prefix = "javascript:$callback("
        // Shows the actual script in the failure message if the reply went to another function.
        assertTrue(js, js.startsWith(prefix))
        return JSONObject(js.removePrefix(prefix).removeSuffix(")"))
    }

    @Test
    fun pageGetsFreeMemoryInMegabytesAndTheTestRunStart() {
        AutoTestConfig.beginMemory = 1500
        // These AutoTestConfig values are global; the reply must echo them unchanged.
        AutoTestConfig.beginTime = 42
        val webView = shownWebView()

        GetMemoryBridge().invoke(webView, null, "onMemory", WebviewType.WEBVIEW_TYPE_ACTIVITY, "page")

        val reply = answer(webView, "onMemory")
        assertEquals(0, reply.getInt("retcode"))
        val data = reply.getJSONObject("data")
        val heapMb = data.getLong("availableJavaHeapMemory")
        // The heap is in megabytes, so it cannot exceed maxMemory / 1048576: a 512 MiB limit
        // allows 0 to 512.
        assertTrue(heapMb in 0..Runtime.getRuntime().maxMemory() / (1024 * 1024))
        assertTrue(data.getLong("availableMemory") >= 0)
        assertEquals(1500, data.getLong("beginMemory"))
        assertEquals(42, data.getLong("beginTime"))
    }

    @Test
    fun withoutCallbackNameNothingIsSent() {
        val webView = shownWebView()
        GetMemoryBridge().invoke(webView, null, null, WebviewType.WEBVIEW_TYPE_ACTIVITY, "page")
        shadowOf(Looper.getMainLooper()).idle()
        // A fresh web view has evaluated nothing, so null shows that no reply was sent.
        assertEquals(null, shadowOf(webView).lastEvaluatedJavascript)
    }
}
