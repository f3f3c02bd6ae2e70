/*
 * Builds a webview event record for the trace proxy. Each entry of the message map becomes a
 * string in a JSON object, and a url containing ticket= or token= is cut back to the part before
 * its query. The webview name is then added, and the JSON string is passed to
 * H5LogProxy.recordEvent together with fixed module, event and webview_type keys.
 */
package com.torvinor.support.basewebview.h5log

import com.landaren.combo.trace.H5LogProxy
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import org.json.JSONObject

/**
 * H5打点上行
 */
object WebviewH5Log {

    @JvmField
    var m__m: RuntimeDirector? = null


    /**
     * @param eventName  上报事件名
     * @param webviewName 上报name
     * @param eventMsg 上报msg
     * @param webviewType 上报webviewType  默认：activity
     *
     */
    @SuppressWarnings("kotlin:S3776")
    fun h5Report(eventName: String, webviewName: String?, eventMsg: Map<String, Any?>? = LinkedHashMap(), webviewType : WebviewType? = WebviewType.WEBVIEW_TYPE_ACTIVITY) {

        // When m__m reports index 0 as redirected, all arguments go to invocationDispatch and none
        // of the local body runs.
        if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(
                0,
                this,
                eventName,
                webviewName,
                eventMsg,
                webviewType
            )
            return
        }
        val jsonInfo = JSONObject()
        // 防止url中携带账号token信息
        eventMsg?.let {
            it.entries.forEach { nowMap ->
                if (nowMap.key == "url") {
                    val url = nowMap.value.toString()
                    try {
                        if (url.contains("ticket=") || url.contains("token=")) {
                            // Keeps the text before the first '?', e.g. "a/b?token=x" becomes
                            // "a/b". With no '?', indexOf gives -1 and substring throws, so the
                            // catch leaves the url key out of the JSON.
                            val subUrl = url.substring(0, url.indexOf("?"))
                            jsonInfo.put(nowMap.key, subUrl)
                        } else {
                            jsonInfo.put(nowMap.key, url)
                        }
                    } catch (e: Exception) {
                        // 有可能截取失败
                    }
                } else {
                    // A null value is stored as the string "null" by Kotlin's nullable toString.
                    jsonInfo.put(nowMap.key, nowMap.value.toString())
                }
            }
        }
        // 若webviewName 为空 webviewName 默认为 ""
        jsonInfo.put("webview_name", webviewName.isNullOrEmpty().let {
            if (it) "" else webviewName
        })
        val logMsg: MutableMap<String, Any> = HashMap()
        logMsg["module"] = "webview"
        logMsg["event"] = eventName
        // A null webviewType still writes the key, with an empty string.
        logMsg["webview_type"] = webviewType?.webviewType ?: ""
        logMsg["combo_param"] = jsonInfo.toString()

        H5LogProxy.recordEvent(logMsg)

    }


}
