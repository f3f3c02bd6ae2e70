package com.landaren.combo.tracer

import android.content.Context
import com.landaren.combo.traceapi.IComboReportInterface

/** Trace events through the SDK's own upload: stored by [TracePersistenceWorker], sent by [TraceReportWorker]. */
class DatauploadReporter private constructor() : IComboReportInterface<String> {

    override fun init(context: Context) {
        // sends what an earlier run left in the database
        TraceReportWorker.start()
    }

    override fun recordEvent(event: String) {
        TracePersistenceWorker.save(event)
        TraceReportWorker.start()
    }

    companion object {
        val instance: DatauploadReporter by lazy { DatauploadReporter() }
    }
}
