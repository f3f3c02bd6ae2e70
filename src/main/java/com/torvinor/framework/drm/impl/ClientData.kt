package com.torvinor.framework.drm.impl

import android.os.Build
import android.provider.Settings
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.devicefingerprint.DeviceFPProxy
import com.torvinor.openapi.ComboApplication

/**
 * The facts about this client that grey-release rules test: the device (its Android id, which
 * buckets it, and its fingerprint), manufacturer, OS level, SDK version and game biz. Read once,
 * when built.
 */
class ClientData {

    private val values: Map<String, Any?> = mapOf(
        "deviceId" to (ComboApplication.getContext()?.let {
            Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID)
        } ?: ""),
        "deviceFp" to (DeviceFPProxy.getInstance()?.obtain() ?: ""),
        "manufacturer" to (Build.MANUFACTURER ?: ""),
        "osVersion" to Build.VERSION.SDK_INT,
        "sdkVersion" to SDK_VERSION,
        "gameBiz" to ConfigCenter.currentConfig().gameBiz
    )

    operator fun get(key: String): Any? = values[key]

    companion object {
        /** The combo SDK version (the one SDKInfo reports as comboVersion). */
        const val SDK_VERSION = "2.37.1"
    }
}
