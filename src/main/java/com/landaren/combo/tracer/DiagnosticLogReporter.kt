package com.landaren.combo.tracer

import com.landaren.combo.telemetry.TelemetryReportWorker
import com.landaren.platform.account.oversea.sdk.internal.diagnostic.DiagnosticConfig
import com.landaren.platform.account.oversea.sdk.internal.diagnostic.DiagnosticReporter
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The account SDK's diagnostic log sink (the delegate of `DiagnosticReporterInternal.init`): lines
 * wait in a queue of at most `maxQueueSize` (the oldest dropped) and go out every
 * `intervalSeconds`, `batchSize` at a time, as one JSON array on the telemetry H5-log stream.
 */
class DiagnosticLogReporter : DiagnosticReporter {

    private val queue = ArrayDeque<Map<String, Any>>()
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "diagnostic-report").apply { isDaemon = true } }
    private var task: ScheduledFuture<*>? = null

    @Volatile
    private var config = DiagnosticConfig(10, 50, 10)

    init {
        schedule()
    }

    override fun enqueueLog(log: Map<String, Any>) {
        synchronized(queue) {
            queue.addLast(log)
            while (queue.size > config.maxQueueSize.coerceAtLeast(1)) queue.removeFirst()
        }
    }

    override fun onConfigUpdate(config: DiagnosticConfig) {
        this.config = config
        schedule()
    }

    /** Sends up to one batch. */
    private fun flush() {
        val batch = synchronized(queue) {
            val size = minOf(queue.size, config.batchSize.coerceAtLeast(1))
            List(size) { queue.removeFirst() }
        }
        if (batch.isEmpty()) return
        TelemetryReportWorker.reportH5LogEvent(JSONArray(batch.map { JSONObject(it) }).toString())
    }

    @Synchronized
    private fun schedule() {
        task?.cancel(false)
        val interval = config.intervalSeconds.coerceAtLeast(1).toLong()
        task = scheduler.scheduleWithFixedDelay({
            try {
                flush()
            } catch (e: Exception) {
                // one bad batch must not end the schedule
            }
        }, interval, interval, TimeUnit.SECONDS)
    }
}
