package com.landaren.combo.tracer

import android.content.Context
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.telemetry.TelemetryReportWorker
import com.landaren.combo.trace.H5LogProxy
import com.landaren.combo.traceapi.IComboReportInterface
import com.landaren.platform.account.oversea.sdk.internal.diagnostic.DiagnosticReporterInternal

/**
 * Starts the SDK's reporting, once, from the game's init (after the settings are loaded): trace
 * events through [ComboTraceProxy], the H5 log on the telemetry H5-log stream, the account SDK's
 * diagnostic lines through [DiagnosticLogReporter], and the telemetry environment (events wait in
 * [TelemetryReportWorker] until it is set; AccountModule.setEnvironment sets it again when the game
 * switches).
 */
object TraceSetup {

    private val h5LogReporter = object : IComboReportInterface<String> {
        override fun init(context: Context) = Unit

        override fun recordEvent(event: String) = TelemetryReportWorker.reportH5LogEvent(event)
    }

    fun init(context: Context) {
        val appContext = context.applicationContext ?: context
        TelemetryReportWorker.init(appContext)
        TelemetryReportWorker.setEnv(appContext, ConfigCenter.currentConfig().env)
        ComboTraceProxy.init(appContext)
        H5LogProxy.reporter = h5LogReporter
        DiagnosticReporterInternal.init(DiagnosticLogReporter())
    }
}
