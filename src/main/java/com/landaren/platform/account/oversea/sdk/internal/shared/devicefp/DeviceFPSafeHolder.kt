package com.landaren.platform.account.oversea.sdk.internal.shared.devicefp

import android.content.Context
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.md5
import com.landaren.platform.account.oversea.sdk.internal.utils.PreferenceUtils
import java.util.UUID

/**
 * Keeps the device fingerprint: 13 hex characters made once per install and stored in the SDK's
 * common preferences, so every request and page sees the same value.
 */
class DeviceFPSafeHolder private constructor(private val context: Context) {

    fun obtain(): String {
        PreferenceUtils.getString(context, SP_NAME, KEY)?.takeIf { it.isNotEmpty() }?.let { return it }
        val fp = md5(UUID.randomUUID().toString()).take(13)
        PreferenceUtils.saveString(context, SP_NAME, KEY, fp)
        return fp
    }

    companion object {
        private const val SP_NAME = "porte_sdk_common"
        private const val KEY = "device_fp"

        /** null until the SDK knows the application context. */
        @JvmStatic
        fun getInstance(): DeviceFPSafeHolder? = TorvoVexInfo.applicationContext?.let { DeviceFPSafeHolder(it.applicationContext ?: it) }
    }
}
