/*
 * Reports notice-module events to the H5 log, with the event details flattened into one JSON
 * string.
 */
package com.torvinor.module.notice.h5log

import com.landaren.combo.trace.H5LogProxy
import org.json.JSONObject

/** The notice module's H5-log events. */
object NoticeH5Log {
    fun h5Report(eventName: String, eventMsg: Map<String, Any?>) {
        val param = JSONObject()
        // Turns every value into text, with null becoming empty.
        eventMsg.forEach { (key, value) -> param.put(key, value?.toString() ?: "") }
        H5LogProxy.recordEvent(
            mapOf(
                "module" to "notice",
                "event" to eventName,
                "combo_param" to param.toString()
            )
        )
    }
}
