/*
 * Reports free memory to a page. On success it sends the remaining Java heap and device RAM, each
 * divided by 1048576, together with the starting figures kept in AutoTestConfig, under retcode 0.
 * A missing WebView or any throwable gives retcode -1 with all five fields set to 0, so every
 * reply carries the same keys. Nothing is sent when no callback name is given.
 */
package com.torvinor.support.basewebview.js

import android.webkit.WebView
import com.torvinor.support.basewebview.autotest.AutoTestConfig
import com.torvinor.support.basewebview.h5log.WebviewType
import com.landaren.platform.utilities.XDeviceUtils
import org.json.JSONObject

class GetMemoryBridge : BaseCallbackBridge() {
    override fun invoke(
        webView: WebView?,
        data: JSONObject?,
        callback: String?,
        webviewType: WebviewType?,
        webviewName: String?
    ) {
        callback?.also {
            try {
                // Without a WebView there is no context for the RAM query, so the zeroed error
                // reply is built instead.
                if (webView == null) {
                    callback(
                        webView,
                        callback,
                        -1,
                        "webview is null",
                        mutableMapOf(
                            "availableJavaHeapMemory" to 0,
                            "availableMemory" to 0,
                            "beginMemory" to 0,
                            "beginJavaHeapMemory" to 0,
                            "beginTime" to 0
                        ),
                        webviewType,
                        webviewName
                    )
                } else {
                    val availableJavaHeapMemoryTemp = XDeviceUtils.javaHeapMemRemaining
                    // A negative reading becomes 0; otherwise it is divided by 1024*1024, so
                    // 157286400 gives 150.
                    val availableJavaHeapMemory =
                        if (availableJavaHeapMemoryTemp < 0) 0L else availableJavaHeapMemoryTemp / (1024 * 1024)
                    // The RAM query needs the WebView's context.
                    val availableMemoryTemp =
                        XDeviceUtils.getRamSpaceRemaining(webView.context)
                    // This uses the same clamp and scaling as the heap value.
                    val availableMemory =
                        if (availableMemoryTemp < 0) 0L else availableMemoryTemp / (1024 * 1024)
                    callback(
                        webView,
                        callback,
                        0,
                        "",
                        mutableMapOf(
                            "availableJavaHeapMemory" to availableJavaHeapMemory,
                            "availableMemory" to availableMemory,
                            "beginMemory" to AutoTestConfig.beginMemory,
                            "beginJavaHeapMemory" to AutoTestConfig.beginJavaHeapMemory,
                            "beginTime" to AutoTestConfig.beginTime
                        ),
                        webviewType,
                        webviewName
                    )
                }
            } catch (throwable: Throwable) {
                // Failures in either query, or in building the success reply, end here with
                // retcode -1; a null throwable message becomes an empty message in callback.
                callback(
                    webView,
                    callback,
                    -1,
                    throwable.message,
                    mutableMapOf(
                        "availableJavaHeapMemory" to 0,
                        "availableMemory" to 0,
                        "beginMemory" to 0,
                        "beginJavaHeapMemory" to 0,
                        "beginTime" to 0
                    ),
                    webviewType,
                    webviewName
                )
            }
        }
    }
}
