package com.landaren.combo.tracer

import android.content.Context
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.traceapi.IComboReportInterface
import org.json.JSONException
import org.json.JSONObject

/** Trace events through the SDK's own upload: stored by [TracePersistenceWorker], sent by [TraceReportWorker]. */
class DatauploadReporter private constructor() : IComboReportInterface<String> {

    override fun init(context: Context) {
        // sends what an earlier run left in the database
        TraceReportWorker.start()
    }

    override fun recordEvent(event: String) {
        val json = try {
            JSONObject(event)
        } catch (e: JSONException) {
            LogUtils.w("trace event is not a JSON object, dropped: $event")
            return
        }
        // The upload reads each stored event's uploadContent (and fails the whole batch without
        // it), so a flat event (a tracker's own fields) is put in the envelope first.
        val stored = if (json.optJSONObject("uploadContent") != null) {
            json
        } else {
            ComboTracker.envelope("event", JSONObject(), json)
        }
        TracePersistenceWorker.save(stored.toString())
        TraceReportWorker.start()
    }

    companion object {
        val instance: DatauploadReporter by lazy { DatauploadReporter() }
    }
}
