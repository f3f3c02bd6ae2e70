package com.landaren.platform.utilities

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/** Device facts: maker, name and free memory. */
object XDeviceUtils {
    @Volatile
    private var deviceNameOverride: String? = null

    @JvmStatic
    fun getDeviceManufacturer(): String = Build.MANUFACTURER ?: ""

    /** Overrides the reported device name (cloud sessions report the player's own device). */
    @JvmStatic
    fun setDeviceName(name: String?) {
        deviceNameOverride = name
    }

    @JvmStatic
    fun getDeviceName(): String = deviceNameOverride ?: Build.MODEL ?: ""

    /** Bytes the Java heap may still grow by (max minus what is in use). */
    val javaHeapMemRemaining: Long
        get() {
            val rt = Runtime.getRuntime()
            return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())
        }

    /** Bytes of RAM the system reports available, or -1 when it cannot be read. */
    @JvmStatic
    fun getRamSpaceRemaining(context: Context): Long {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return -1
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        return info.availMem
    }
}
