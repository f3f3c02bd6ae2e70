package com.torvinor.framework.drm.impl

import com.torvinor.framework.drm.DrmManager

/**
 * Decides whether this client is in a feature's grey release. A rule (from DrmManager.config
 * under the feature key) may hold:
 * - "enable": false turns the feature off for everyone;
 * - "manufacturers" / "sdk_versions": lists the client must be in (case-insensitive);
 * - "min_os": the lowest OS level;
 * - "percent": 0..100, the share of devices in, by a stable hash of device id and key.
 * No rule means not gray.
 */
class LogicProcessor {

    fun isGray(key: String): Boolean {
        val rule = DrmManager.config[key] as? Map<*, *> ?: return false
        val client = DrmManager.clientData
        if (rule["enable"] == false) return false
        if (!listed(rule["manufacturers"], client["manufacturer"])) return false
        if (!listed(rule["sdk_versions"], client["sdkVersion"])) return false
        val minOs = (rule["min_os"] as? Number)?.toInt()
        if (minOs != null && ((client["osVersion"] as? Int) ?: 0) < minOs) return false
        val percent = (rule["percent"] as? Number)?.toDouble() ?: 100.0
        return bucket("${client["deviceId"]}:$key") < percent
    }

    private fun listed(list: Any?, value: Any?): Boolean {
        val items = list as? List<*> ?: return true
        if (items.isEmpty()) return true
        return items.any { it.toString().equals(value?.toString(), ignoreCase = true) }
    }

    /** 0..99, the same for the same text on every run. */
    private fun bucket(text: String): Int {
        var h = 0
        for (c in text) h = 31 * h + c.code
        return Math.floorMod(h, 100)
    }
}
