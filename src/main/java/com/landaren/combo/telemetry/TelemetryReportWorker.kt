/*
 * Routes three streams of telemetry strings (general trace events, SDK trace events and H5 log
 * events) to the Telemetry library. Each stream has its own upload URL, start flag, pending queue
 * and recorded age-gate status. Reports made before setEnv stores a real environment are queued.
 * After that, the first report starts the stream's upload service, drains its queue on an IO
 * coroutine and sends the current event. setEnv must run first: it sets the area and base URLs
 * from ConfigCenter and resets every stream's flags and cached URLs.
 */
package com.landaren.combo.telemetry

import android.content.Context

import com.landaRen.support.utils.LogUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.LaunchTrace
import com.landaren.combo.utils.JSONHelper
import com.landaren.platform.utilities.LogRetentionHelper
import com.landaren.platform.utilities.LogRetentionHelper.Lrsag
import com.landaren.platform.utilities.URLUtils
import com.landaren.telemetry.Telemetry

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object TelemetryReportWorker {
    /**
     * Holds DEFAULT_ENV until setEnv stores a real value; the report methods treat DEFAULT_ENV as
     * "not ready" and queue instead of sending.
     */
    private val envReference = AtomicInteger(DEFAULT_ENV)
    private val hasTraceInit = AtomicBoolean()

    @Volatile
    private var trackingUrl: String = ""
    /**
     * Status of LogRetentionHelper.lrsag when the trace config was last built; each trace report
     * compares it with the current status to decide whether to rebuild.
     */
    private var lastTraceAgeGateStatus = Lrsag.DEFAULT

    @Volatile
    private var sdkTrackingUrl: String = ""
    private var lastSDKTraceAgeGateStatus = Lrsag.DEFAULT

    @Volatile
    private var h5LogUrl: String = ""
    private var lastH5LogAgeGateStatus = Lrsag.DEFAULT

    private val hasSDKTraceInit = AtomicBoolean()
    private val hasH5LogInit = AtomicBoolean()
    /**
     * Unbounded queues for events reported before the env is set; each is drained by the matching
     * report method on its next call.
     */
    private val pendingSDKTraceList: LinkedBlockingQueue<String> = LinkedBlockingQueue<String>()
    private val pendingH5LogList: LinkedBlockingQueue<String> = LinkedBlockingQueue<String>()
    private val pendingTraceList: LinkedBlockingQueue<String> = LinkedBlockingQueue<String>()
    /**
     * Either "os" or "cn" once setEnv has run, empty before; only "os" enables the age-gate
     * rebuilds.
     */
    private var area: String = ""
    /**
     * URL actually passed to Telemetry for each stream; it may carry an added lrsag query while
     * the base URL does not.
     */
    private var lastSDKTraceUploadUrl: String = ""
    private var lastTraceUploadUrl: String = ""
    private var lastH5LogUploadUrl: String = ""

    /**
     * Only logs; Telemetry is set up in setEnv instead.
     */
    fun init(context: Context) {
        LogUtils.w("TelemetryReporter init")
    }

    fun setEnv(context: Context, newEnv: Int) {
        // Runs on the first call, or when the stored env differs from newEnv (which is then stored)
        if (envReference.compareAndSet(DEFAULT_ENV, newEnv) || envReference.getAndSet(newEnv) != newEnv) {
            // Computed before initTelemetry because that call writes area into the Telemetry
            // config.
            area = if (ConfigCenter.currentConfig().isOversea) "os" else "cn"
            initTelemetry(context)
            // A configured URL ending in "?" loses that trailing character, so later query
            // additions start from a clean path.
            trackingUrl = ConfigCenter.currentConfig().url("trackingUrl").removeSuffix("?")
            sdkTrackingUrl = ConfigCenter.currentConfig().url("sdkTrackingUrl").removeSuffix("?")
            h5LogUrl = ConfigCenter.currentConfig().url("h5log").removeSuffix("?")
            // Clearing these flags makes the next report restart the trace, SDK-trace and H5 services.
            hasTraceInit.compareAndSet(true, false)
            hasSDKTraceInit.compareAndSet(true, false)
            hasH5LogInit.compareAndSet(true, false)
            // Reports go to the plain base URLs until an age-gate rebuild replaces them.
            lastTraceUploadUrl = trackingUrl
            lastSDKTraceUploadUrl = sdkTrackingUrl
            lastH5LogUploadUrl = h5LogUrl
            // Resetting to DEFAULT means the next overseas report whose current status is not
            // DEFAULT rebuilds that stream's config.
            lastTraceAgeGateStatus = Lrsag.DEFAULT
            lastSDKTraceAgeGateStatus = Lrsag.DEFAULT
            lastH5LogAgeGateStatus = Lrsag.DEFAULT
        }
    }

    private fun initTelemetry(appCtx: Context) {
        Telemetry.initEnv(appCtx, 0, 0)
        Telemetry.setConfig(
            JSONHelper.toJSONString(
                mapOf(
                    "area" to area,
                    "launch_trace_id" to LaunchTrace.launchTraceId
                )
            )
        )
    }

    /**
     * Records the current status first, so later reports skip rebuilding until the status changes
     * again. Overseas minors get a memory cache of 100, a disk cache of 0 and the MINOR lrsag
     * query on the URL. Everyone else gets 30 and 2000 with the plain URL.
     */
    private fun setSDKTraceTelemetryConfigAndStart() {
        lastSDKTraceAgeGateStatus = LogRetentionHelper.lrsag
        val cfg = mutableMapOf<String, Any>(
            "area" to area,
            "launch_trace_id" to LaunchTrace.launchTraceId,
        )
        if (area == "os" && LogRetentionHelper.isMinor()) {
            cfg["report_memory_cache_size"] = 100
            cfg["report_disk_cache_size"] = 0
            lastSDKTraceUploadUrl =
                URLUtils.addURLQuery(sdkTrackingUrl, "lrsag", Lrsag.MINOR.code.toString())
        } else {
            cfg["report_memory_cache_size"] = 30
            cfg["report_disk_cache_size"] = 2000
            lastSDKTraceUploadUrl = sdkTrackingUrl
        }
        // The config is applied before the service restarts with the chosen URL, so the new cache
        // sizes are in place when it starts.
        Telemetry.setConfig(JSONHelper.toJSONString(cfg))
        Telemetry.startLogUploadService(lastSDKTraceUploadUrl)
    }

    /**
     * Same rules as the SDK variant, applied to trackingUrl and the trace fields.
     */
    private fun setTraceTelemetryConfigAndStart() {
        lastTraceAgeGateStatus = LogRetentionHelper.lrsag
        val cfg = mutableMapOf<String, Any>(
            "area" to area,
            "launch_trace_id" to LaunchTrace.launchTraceId,
        )
        if (area == "os" && LogRetentionHelper.isMinor()) {
            cfg["report_memory_cache_size"] = 100
            cfg["report_disk_cache_size"] = 0
            lastTraceUploadUrl =
                URLUtils.addURLQuery(trackingUrl, "lrsag", Lrsag.MINOR.code.toString())
        } else {
            cfg["report_memory_cache_size"] = 30
            cfg["report_disk_cache_size"] = 2000
            lastTraceUploadUrl = trackingUrl
        }
        Telemetry.setConfig(JSONHelper.toJSONString(cfg))
        Telemetry.startLogUploadService(lastTraceUploadUrl)
    }

    /**
     * For overseas minors, any existing topic parameter is replaced before the lrsag query is
     * added. The service is started through startKibanaService rather than startLogUploadService.
     */
    private fun setH5LogTelemetryConfigAndStart() {
        lastH5LogAgeGateStatus = LogRetentionHelper.lrsag
        val cfg = mutableMapOf<String, Any>(
            "area" to area,
            "launch_trace_id" to LaunchTrace.launchTraceId,
        )
        if (area == "os" && LogRetentionHelper.isMinor()) {
            cfg["report_memory_cache_size"] = 100
            cfg["report_disk_cache_size"] = 0
            lastH5LogUploadUrl =
                URLUtils.replaceQueryParamIfExist(h5LogUrl, "topic", "plat_explog_sdk_v2_minor")
            lastH5LogUploadUrl =
                URLUtils.addURLQuery(lastH5LogUploadUrl, "lrsag", Lrsag.MINOR.code.toString())
        } else {
            cfg["report_memory_cache_size"] = 30
            cfg["report_disk_cache_size"] = 2000
            lastH5LogUploadUrl = h5LogUrl
        }
        Telemetry.setConfig(JSONHelper.toJSONString(cfg))
        Telemetry.startKibanaService(lastH5LogUploadUrl)
    }

    /**
     * Queues the event if setEnv has not run. Otherwise it starts the service once, rebuilds the
     * config if the overseas status changed, flushes queued events and sends this one.
     */
    fun reportSDKTraceEvent(data: String) {
        // Env not set yet: keep the event until a later report flushes it
        if (envReference.compareAndSet(DEFAULT_ENV, DEFAULT_ENV)) {
            pendingSDKTraceList.add(data)
            return
        }
        if (!hasSDKTraceInit.get()) {
            // The compare-and-set lets only one concurrent caller start the service after the flag
            // was seen as false.
            if (hasSDKTraceInit.compareAndSet(false, true)) {
                Telemetry.startLogUploadService(sdkTrackingUrl)
            }
        }
        // In the "cn" area the status is never checked, so the config built in setEnv stays in
        // use.
        if (area == "os" && lastSDKTraceAgeGateStatus != LogRetentionHelper.lrsag) {
            setSDKTraceTelemetryConfigAndStart()
        }
        if (pendingSDKTraceList.isNotEmpty()) {
            // The drain runs on Dispatchers.IO without being awaited, so the current event below
            // may be sent before the queued ones.
            MainScope().launch(Dispatchers.IO) {
                while (pendingSDKTraceList.isNotEmpty()) {
                    // poll can return null when another flush has already emptied the queue; let
                    // skips that case.
                    val pendingData = pendingSDKTraceList.poll()
                    pendingData?.let {
                        Telemetry.reportToLogUpload(
                            lastSDKTraceUploadUrl,
                            pendingData,
                            0,
                            true
                        )
                    }
                }
            }
        }
        // The log shows the base URL, while the upload below uses lastSDKTraceUploadUrl, which may
        // carry the lrsag query.
        LogUtils.w("TelemetryReporter reportSDKTraceEvent data:$data trackingUrl:$sdkTrackingUrl")
        Telemetry.reportToLogUpload(lastSDKTraceUploadUrl, data, 0, true)
    }

    /**
     * Same flow as reportSDKTraceEvent, but for H5 logs sent through reportToKibana.
     */
    fun reportH5LogEvent(data: String) {
        if (envReference.compareAndSet(DEFAULT_ENV, DEFAULT_ENV)) {
            pendingH5LogList.add(data)
            return
        }
        if (!hasH5LogInit.get()) {
            if (hasH5LogInit.compareAndSet(false, true)) {
                Telemetry.startKibanaService(h5LogUrl)
            }
        }
        if (area == "os" && lastH5LogAgeGateStatus != LogRetentionHelper.lrsag) {
            setH5LogTelemetryConfigAndStart()
        }
        if (pendingH5LogList.isNotEmpty()) {
            MainScope().launch(Dispatchers.IO) {
                while (pendingH5LogList.isNotEmpty()) {
                    val pendingData = pendingH5LogList.poll()
                    pendingData?.let {
                        Telemetry.reportToKibana(lastH5LogUploadUrl, pendingData, 0, true)
                    }
                }
            }
        }
        LogUtils.w("TelemetryReporter reportH5LogEvent data:$data h5LogUrl:$h5LogUrl")
        Telemetry.reportToKibana(lastH5LogUploadUrl, data, 0, true)
    }

    /**
     * Same flow as reportSDKTraceEvent, using the trace URL, flag, queue and status.
     */
    fun reportTraceEvent(data: String) {
        if (envReference.compareAndSet(DEFAULT_ENV, DEFAULT_ENV)) {
            pendingTraceList.add(data)
            return
        }
        if (!hasTraceInit.get()) {
            if (hasTraceInit.compareAndSet(false, true)) {
                Telemetry.startLogUploadService(trackingUrl)
            }
        }
        if (area == "os" && lastTraceAgeGateStatus != LogRetentionHelper.lrsag) {
            setTraceTelemetryConfigAndStart()
        }
        if (pendingTraceList.isNotEmpty()) {
            MainScope().launch(Dispatchers.IO) {
                while (pendingTraceList.isNotEmpty()) {
                    val pendingData = pendingTraceList.poll()
                    pendingData?.let {
                        Telemetry.reportToLogUpload(lastTraceUploadUrl, pendingData, 0, true)
                    }
                }
            }
        }
        LogUtils.w("TelemetryReporter reportTraceEvent data:$data trackingUrl:$trackingUrl")
        Telemetry.reportToLogUpload(lastTraceUploadUrl, data, 0, true)
    }

    /**
     * Sentinel that envReference starts with; the report methods compare against it to detect that
     * setEnv has not run.
     */
    const val DEFAULT_ENV = -999
}
