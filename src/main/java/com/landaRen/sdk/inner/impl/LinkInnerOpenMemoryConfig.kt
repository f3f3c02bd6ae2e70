/*
 * Fetches a per-activity memory requirement config from the network and decides whether an
 * activity may open by comparing those requirements with the app's free Java heap and the system's
 * available memory. doRequest turns the fetched DeviceConfigEntry into JSON and hands it to the
 * base class, which stores it. access later reads that stored string back, parses it and finds the
 * entry whose id matches the activity id. It reports the measured headroom before answering, so it
 * relies on an earlier request having stored a config; with nothing stored it returns false.
 */
package com.landaRen.sdk.inner.impl

import com.torvinor.framework.utils.ComboLog
import com.torvinor.support.basewebview.h5log.WebviewH5Log
import com.torvinor.support.basewebview.h5log.WebviewType
import com.landaRen.sdk.inner.api.AccessInfo
import com.landaRen.sdk.inner.api.IConfigInnerInterface
import com.landaRen.sdk.inner.entry.DeviceConfigEntry
import com.landaRen.sdk.inner.impl.abtract.AbstractInnerLinkOpenConfig
import com.landaRen.sdk.inner.utils.MemTools
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.info.SDKInfo
import com.landaren.platform.utilities.JsonHelper

class LinkInnerOpenMemoryConfig(
    configName: String,
    configApi: IConfigInnerInterface
) : AbstractInnerLinkOpenConfig(configName, configApi) {


    /**
     * Every failure path, whether a network failure or an exception while building the request,
     * ends in result(null), so the base class keeps whatever config it stored before.
     */
    override fun doRequest(result: (String?) -> Unit) {
        try {
            // client types 27 and 28 are requested as client type 2
            val clientType =
                if (SDKInfo.clientType == 28 || SDKInfo.clientType == 27) {
                    2
                } else {
                    SDKInfo.clientType
                }
            ComboNetClient.default()
                .requestWithUrlId("h5InnerOpenMemConfig")
                .withClientConfig { }
                .withRequestConfig {
                    it.requestConfig {
                        get {
                            addParameter("client_type", clientType)
                        }
                    }
                }
                .enqueue(object : ComboResponseCallback<DeviceConfigEntry>() {
                    override fun onSuccess(response: DeviceConfigEntry?) {
                        ComboLog.d("InnerOpen onSuccess $response")

                        // A null response body is handled like a failure; a non-null entry is
                        // serialized back to JSON so it can be kept as a plain string.
                        response?.run {
                            result(JsonHelper.toJSONString(this))
                        } ?: run {
                            result(null)
                        }
                    }

                    override fun onFailure(errCode: Int, t: Throwable) {
                        result(null)
                    }
                })
        } catch (e: Exception) {
            result(null)
        }

    }


    /**
     * Returns true only when the stored config has an entry for this activity whose thresholds are
     * both zero, or are both met by the current free memory.
     */
    override fun access(accessInfo: AccessInfo): Boolean {
        return try {
            val config = getConfigFromLocal()

            ComboLog.v("InnerOpen LinkInnerOpenMemoryConfig access config=$config")

            if (config.isEmpty()) return false
            val deviceConfigEntry = JsonHelper.fromJSON(
                config,
                DeviceConfigEntry::class.java
            )

            if (deviceConfigEntry?.deviceConfigList.isNullOrEmpty()) {
                // 解析后列表为空，直接返回false
                return false
            }

            deviceConfigEntry?.run {
                deviceConfigList?.run {
                    // Only the first entry whose id equals the activity id is used; if none
                    // matches, the elvis below returns false.
                    find {
                        return@find it.id == accessInfo.activityId
                    }?.run internal@{
                        // Both thresholds at zero skip the memory check entirely. Otherwise, if
                        // either threshold is -1 the answer is false; for example, sys 0 with heap
                        // -1 falls through to the final else.
                        if (minRequireSysMem == 0 && minRequireJavaHeapMem == 0) {
                            return true
                        } else if (minRequireSysMem != -1 && minRequireJavaHeapMem != -1) {
                            // 根据内存判断

                            val maxMem = Runtime.getRuntime().maxMemory() / 1024 / 1024

                            val appMemInfo = MemTools.getAppMemInfo()

                            if (appMemInfo.javaHeap == -1L) {
                                //代表没有内存数据
                                return false
                            }


                            val sysMemInfo = MemTools.getSysMemInfo()

                            // Example: a 512 MB max heap with javaHeap 200 leaves 312; 1500
                            // available minus a 400 low-memory limit leaves 1100 for the system.
                            val canJavaMaxUsed = maxMem - appMemInfo.javaHeap
                            val systemCanUsed = sysMemInfo.sysAvailMem - sysMemInfo.lowMemRuntimeMemLimit

                            ComboLog.v("InnerOpen access javaCanUseMem=$canJavaMaxUsed systemCanUseMem=$systemCanUsed")

                            val map = HashMap<String, String>()
                            map["activityId"] = accessInfo.activityId
                            map["config"] = config
                            map["javaCanUseMem"] = canJavaMaxUsed.toString()
                            map["systemCanUseMem"] = systemCanUsed.toString()
                            // The report is sent before the decision and includes the raw stored
                            // config alongside both headroom figures.
                            WebviewH5Log.h5Report(
                                "webview_invoke_access_for_memory",
                                "",
                                map,
                                WebviewType.WEBVIEW_TYPE_ACTIVITY
                            )

                            // Both comparisons are strict: a heap requirement of 300 passes
                            // against 312, but a requirement equal to the headroom fails. toInt
                            // truncates the Long.
                            return (minRequireJavaHeapMem < canJavaMaxUsed.toInt() && minRequireSysMem < systemCanUsed)
                        } else {
                            return false
                        }
                    } ?: return false
                } ?: return false
            }
                ?: return false

        } catch (e: Exception) {
            // Any exception while parsing or measuring denies access rather than propagating.
            ComboLog.e("InnerOpen access exception: ${e.message}")
            false
        }
    }
}
