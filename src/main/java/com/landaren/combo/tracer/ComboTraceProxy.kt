/*
 * Forwards trace events to one of two reporters, chosen by a remote config flag that is read once
 * and cached. init must run first; it initializes only the chosen reporter, and recordEvent drops
 * events until then. recordGameEvent skips this routing and goes straight to the telemetry worker.
 */
package com.landaren.combo.tracer

import android.content.Context
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.telemetry.TelemetryReportWorker
import com.landaren.combo.traceapi.IComboReportInterface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Routes trace events to either the telemetry reporter or the data upload reporter,
 * depending on the remote config switch.
 */
 object ComboTraceProxy : IComboReportInterface<String> {

    private val dataUploadReporter by lazy {
        DatauploadReporter.instance
    }

    private val telemetryReporter by lazy {
        TelemetryReporter.instance
    }

    var isInit: AtomicBoolean =  AtomicBoolean(false)

    val switchTelemetryReport by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        // A missing or non-Boolean value yields false, which selects the data upload reporter.
        val tele = ConfigCenter.prodConfig().config["enable_telemetry_data_upload"] as? Boolean ?: false
        LogUtils.w("ComboTraceProxy init switchTelemetryReport:$tele")
        tele
    }


    override fun init(context: Context) {
        // Only the first call proceeds; later or concurrent calls return without reinitializing.
        if (isInit.compareAndSet(false,true).not()){
            return
        }
        realReporter.init(context)
    }

    override fun recordEvent(event: String) {
        LogUtils.w("ComboTraceProxy recordEvent event: $event")

        if (isInit.get().not()){
            LogUtils.w("ComboTraceProxy not init")
            return
        }
        realReporter.apply {
            recordEvent(event)
        }
    }

    fun recordGameEvent(event: String) {
        TelemetryReportWorker.reportTraceEvent(event)
    }


    /**
     * Because the switch is cached, this returns the same reporter that init initialized.
     */
    private val realReporter: IComboReportInterface<String>
        get() {
            return if (switchTelemetryReport) {
                telemetryReporter
            } else {
                dataUploadReporter
            }
        }

}
