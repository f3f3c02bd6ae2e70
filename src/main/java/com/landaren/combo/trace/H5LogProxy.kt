package com.landaren.combo.trace

import com.landaren.combo.traceapi.IComboReportInterface
import com.torvinor.framework.utils.ComboLog
import org.json.JSONObject

/**
 * The SDK's event and alarm log ("H5 log"). Each record becomes one JSON line with the shared
 * extra data (account ids) merged in; it is logged and handed to [reporter], which the start
 * points at the trace uploader. Without a reporter the line is only logged.
 */
object H5LogProxy {

    @Volatile
    var reporter: IComboReportInterface<String>? = null

    private val extraData = LinkedHashMap<String, Any?>()

    /** Fields added to every later record, e.g. the signed-in account's ids; empty values clear them. */
    @Synchronized
    fun setExtraData(data: Map<String, Any?>) {
        data.forEach { (k, v) ->
            if (v == null || v == "") extraData.remove(k) else extraData[k] = v
        }
    }

    fun recordEvent(event: Map<String, Any?>) {
        send("event", event)
    }

    /** An alarm: a numbered failure the SDK wants seen, with its context fields. */
    fun alarm(code: Int, msg: String?, extra: Map<String, Any?>?) {
        val fields = LinkedHashMap<String, Any?>()
        extra?.let { fields.putAll(it) }
        fields["alarm_code"] = code
        fields["alarm_msg"] = msg ?: ""
        send("alarm", fields)
    }

    fun alarmForInitSuccess() {
        send("init", mapOf("init_result" to "success"))
    }

    fun alarmForInitFailure(msg: String, code: Int) {
        alarm(code, "init failure: $msg", mapOf("init_result" to "failure"))
    }

    private fun send(type: String, fields: Map<String, Any?>) {
        val json = JSONObject()
        synchronized(this) {
            extraData.forEach { (k, v) -> json.put(k, v) }
        }
        fields.forEach { (k, v) -> json.put(k, v ?: JSONObject.NULL) }
        json.put("log_type", type)
        json.put("time", System.currentTimeMillis())
        val line = json.toString()
        ComboLog.d("h5log $line")
        try {
            reporter?.recordEvent(line)
        } catch (e: Throwable) {
            ComboLog.e("h5log report failed", e)
        }
    }
}
