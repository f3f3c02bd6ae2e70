package com.landaren.combo.traceapi

import android.content.Context

/**
 * A sink for trace events: set up once with the app context, then handed each event.
 */
interface IComboReportInterface<T> {
    fun init(context: Context)
    fun recordEvent(event: T)
}
