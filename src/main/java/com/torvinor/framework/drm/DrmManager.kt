/*
 * Answers per-key gray checks and records each answer as an event. init must run first: it creates
 * the config map, client data, scheduler and logic processor that the other members read. isGray
 * asks logicProcessor for the answer. addReport then sends the key and result, plus device details
 * read from clientData.
 */
package com.torvinor.framework.drm

import com.torvinor.framework.drm.impl.ClientData
import com.torvinor.framework.drm.impl.LogicProcessor
import com.torvinor.framework.drm.impl.UpdateScheduler
import com.torvinor.framework.utils.ComboLog
import com.landaren.combo.trace.H5LogProxy

object DrmManager {
    lateinit var config: Map<String, Any>
    lateinit var clientData: ClientData
    lateinit var updateScheduler: UpdateScheduler
    lateinit var logicProcessor: LogicProcessor

    fun init() {
        ComboLog.i("DrmManager: init")
        // If a constructor throws, the fields after it stay uninitialized.
        try {
            config = LinkedHashMap()
            clientData = ClientData()
            updateScheduler = UpdateScheduler()
            logicProcessor = LogicProcessor()
        } catch (e: Throwable) {
            ComboLog.e("DrmManager: init ex", e)
        }
    }

    fun isGray(key: String): Boolean {
        // Any failure yields false, including access to an uninitialized field before init or
        // after a failed init. That false is still logged and reported.
        val gray = try {
            logicProcessor.isGray(key)
        } catch (e: Throwable) {
            ComboLog.e("DrmManager: $key: isGray ex", e)
            false
        }
        ComboLog.i("DrmManager: $key: isGray = $gray")
        addReport(key, gray)
        return gray
    }

    private fun addReport(key: String, result: Boolean) {
        // Reporting errors are logged and swallowed, so isGray still returns its result.
        try {
            val map = hashMapOf<String, Any?>()
            map["feature_id"] = key
            // Sent as the string "true" or "false", not as a boolean.
            map["is_gray"] = result.toString()
            map["device_fp"] = clientData["deviceFp"]
            map["manufacturer"] = clientData["manufacturer"]
            map["sdk_version"] = clientData["sdkVersion"]
            H5LogProxy.recordEvent(map)
        } catch (e: Throwable) {
            ComboLog.e("DrmManager: $key: addReport ex", e)
        }
    }
}
