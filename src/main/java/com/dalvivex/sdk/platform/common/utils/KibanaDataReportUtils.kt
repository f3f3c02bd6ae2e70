package com.dalvivex.sdk.platform.common.utils

import com.landaren.combo.trace.H5LogProxy

/**
 * Diagnostic events of the pay and goods flows for the log dashboard: a map of fields is built
 * with [create] and [addData], then sent with a message through the H5 log.
 */
object KibanaDataReportUtils {
    @JvmStatic
    fun create(): MutableMap<String, Any?> = linkedMapOf("time" to System.currentTimeMillis())

    @JvmStatic
    fun addData(data: MutableMap<String, Any?>, vararg pairs: Pair<String, Any?>) {
        pairs.forEach { data[it.first] = it.second }
    }

    /** Sends a copy of [data] with [message]; [data] itself is left as it was. */
    @JvmStatic
    fun handleMessage(data: Map<String, Any?>, message: String) {
        H5LogProxy.recordEvent(LinkedHashMap(data).apply { put("message", message) })
    }
}
