package com.landaren.combo.tracer

import android.content.Context
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.traceapi.IComboReportInterface
import com.landaren.combo.telemetry.TelemetryReportWorker

/** Trace events through the telemetry library's SDK-tracking stream ([TelemetryReportWorker]). */
class TelemetryReporter private constructor() : IComboReportInterface<String> {

    override fun init(context: Context) {
        TelemetryReportWorker.init(context)
        // Before the game's init has chosen an environment there is none; events then wait in the
        // worker until setEnv is called with it.
        val env = try {
            SDKInfo.envInfo.env
        } catch (e: UninitializedPropertyAccessException) {
            LogUtils.w("TelemetryReporter init before the environment is known")
            return
        }
        TelemetryReportWorker.setEnv(context.applicationContext ?: context, env)
    }

    override fun recordEvent(event: String) {
        TelemetryReportWorker.reportSDKTraceEvent(event)
    }

    companion object {
        val instance: TelemetryReporter by lazy { TelemetryReporter() }
    }
}
