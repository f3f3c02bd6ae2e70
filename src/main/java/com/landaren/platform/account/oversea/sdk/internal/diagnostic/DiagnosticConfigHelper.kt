/*
 * Holds the diagnostic reporting config, fetched from a remote config service and cached as JSON
 * in shared preferences. Construction reads the cached copy. refresh then requests a new one,
 * replaces the in-memory value, persists it and calls back. Readers go through currentConfig,
 * which falls back to a fixed default when nothing is cached or the cache cannot be parsed.
 */
package com.landaren.platform.account.oversea.sdk.internal.diagnostic

import com.google.gson.Gson
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.data.remote.api.BoxConfigApiService
import com.landaren.platform.account.oversea.sdk.internal.constant.LogConstant
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.subscribeNext
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.PreferenceUtils

internal class DiagnosticConfigHelper {

    private var storedConfig = load()

    val currentConfig: DiagnosticConfig
        get() = storedConfig ?: DiagnosticConfig(10, 50, 10)

    //update config from network and save to local
    fun refresh(complete: () -> Unit) {
        val service = HttpUtils.create(
            BoxConfigApiService::class.java,
            TorvoVexInfo.boxUrl
        )
        // Without a service the method returns before subscribing, so complete is not invoked on
        // this path.
        if (service == null) {
            LogUtils.e(
                "service is null in updateAndSave",
                module = Module.API,
                path = LogConstant.PATH_SERVICE_NULL
            )
            return
        }
        service.getDiagnosticConfig(TorvoVexInfo.appId, "android")
            .dispatchDefault()
            .subscribeNext({ resp ->
                if (resp.isSuccess && resp.data != null) {
                    LogUtils.i(
                        "getDiagnosticConfig success data:$resp",
                        module = Module.API,
                        path = "diagnostic/refresh/serviceSuccess"
                    )
                    resp.data?.vals?.let {
                        val config = it.toDiagnosticConfig()
                        // If vals is null, nothing is stored. Otherwise both copies are set before
                        // complete runs, so the callback reads the new value through
                        // currentConfig.
                        storedConfig = config
                        save(config)
                    }
                } else {
                    LogUtils.w(
                        "getDiagnosticConfig service failed code : ${resp?.retCode}, msg: ${resp.message} ", module = Module.API,
                        path = "diagnostic/refresh/serviceFailed"
                    )
                }
                complete()
            }, { complete() })
    }

    private fun load(): DiagnosticConfig? {
        // A null application context leaves jsonStr null, and Gson returns null for null input, so
        // the default config applies.
        val jsonStr = TorvoVexInfo.applicationContext
            ?.let {
                PreferenceUtils.getString(
                    it,
                    "feature_diagnostic_config"
                )
            }
        return try {
            Gson().fromJson(jsonStr, DiagnosticConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Writes under the same key that load reads. With no application context, nothing is written
     * or logged.
     */
    internal fun save(config: DiagnosticConfig) {
        TorvoVexInfo.applicationContext?.let {
            PreferenceUtils.saveString(
                it,
                "feature_diagnostic_config",
                Gson().toJson(config)
            )
            LogUtils.i(
                log = "feature switch sp update success",
                module = Module.API,
                path = "diagnostic/save/success"
            )
        }

    }

}
