/*
 * Serves as the central entry for diagnostic logs. It adds device and app fields to each caller
 * map, applies the current config's enable flag and disabled-path rules, and forwards what passes
 * to the delegate set by init. Before init, no delegate exists, so entries go nowhere.
 */
package com.landaren.platform.account.oversea.sdk.internal.diagnostic

import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.manager.ABTestManager

object DiagnosticReporterInternal : DiagnosticReporter {
    const val DEFAULT_DIAG_EMPTY_STRING = "-"
    internal var config = DiagnosticConfigHelper()
    private var reporterDelegate: DiagnosticReporter? = null

    fun init(
        delegate: DiagnosticReporter
    ) {
        reporterDelegate = delegate
        // A new helper rereads the cached config. It is pushed to the delegate at once and pushed
        // again after refresh finishes.
        config = DiagnosticConfigHelper()
        onConfigUpdate(config.currentConfig)
        config.refresh { onConfigUpdate(config.currentConfig) }
    }

    fun wrap(path: String?, msg: String, level: String, invocation: String, module: String) {
        val default = DEFAULT_DIAG_EMPTY_STRING
        enqueueLog(
            log = mapOf(
                "path" to "$module/${path ?: default}",
                "msg" to msg,
                "log_level" to level,
                "function" to invocation,
                "module" to module
            )
        )
    }

    override fun enqueueLog(log: Map<String, Any>) {
        val newMap = log.toMutableMap()
        val conf = config.currentConfig
        // Device fields are merged after the caller's entries, so a caller key with the same name
        // is overwritten.
        newMap += mapOf(
            "device_fp" to TorvoVexInfo.deviceFP,
            "device_id" to TorvoVexInfo.deviceID,
            "source_device_id" to TorvoVexInfo.sourceDeviceId.ifEmpty {
                DEFAULT_DIAG_EMPTY_STRING
            },
            "device_name" to TorvoVexInfo.deviceName,
            "device_model" to TorvoVexInfo.deviceModel,
            "sdk_version" to "2.1.0",
            "sdk_env" to TorvoVexInfo.env.toInt(),
            "passport_app_id" to TorvoVexInfo.appId,
            "app_version" to TorvoVexInfo.appVersion,
            "client_type" to "android",
            "sys_version" to TorvoVexInfo.deviceOs,
            "isUiV2" to (ABTestManager.isUiV2Enable() ?: false)
        )

        if (!conf.enabled) {
            return
        }
        // Filtering reads path from the original map, and an entry without a String path is
        // dropped.
        val path = log["path"] as? String ?: return

        for (disabledPath in conf.disabledPaths) {
            if (disabledPath.endsWith("*") && path.startsWith(disabledPath.dropLast(1))) {
                return
            }
            if (path == disabledPath) {
                return
            }
        }
        reporterDelegate?.enqueueLog(newMap.toMap())
    }

    override fun onConfigUpdate(config: DiagnosticConfig) {
        reporterDelegate?.onConfigUpdate(config)
    }
}
