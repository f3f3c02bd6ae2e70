package com.landaren.combo.tracer

import android.os.Handler

/** The trace worker is process-wide, and earlier tests may have used up its tries: back to its first-run state. */
internal fun freshTraceReportWorker() {
    val worker = TraceReportWorker
    fun field(name: String) = worker.javaClass.getDeclaredField(name).apply { isAccessible = true }
    field("requestTimes").setInt(worker, 0)
    field("reportInterval").setLong(worker, TraceReportWorker.TIME_INTERVAL)
    field("requestEnable").setBoolean(worker, true)
    (field("sHandler").get(worker) as Handler).removeMessages(TraceReportWorker.REPORT)
}
