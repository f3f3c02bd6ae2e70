package com.landaRen.sdk.inner.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import com.torvinor.openapi.ComboApplication

/** Memory figures in MB for the in-app link decisions; -1 where a figure cannot be read. */
object MemTools {
    private const val MB = 1024L * 1024L

    /** The app's proportional set size and its Java heap in use. */
    data class AppMemInfo(val pss: Long, val javaHeap: Long)

    /** Memory the system has free and its low-memory threshold. */
    data class SysMemInfo(val sysAvailMem: Int, val lowMemRuntimeMemLimit: Int)

    @JvmStatic
    fun getAppMemInfo(): AppMemInfo {
        val rt = Runtime.getRuntime()
        val javaHeap = (rt.totalMemory() - rt.freeMemory()) / MB
        val pss = try {
            Debug.getPss() / 1024L
        } catch (e: Exception) {
            -1L
        }
        return AppMemInfo(pss, javaHeap)
    }

    @JvmStatic
    fun getSysMemInfo(): SysMemInfo {
        val am = ComboApplication.getContext()?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return SysMemInfo(-1, -1)
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        return SysMemInfo((info.availMem / MB).toInt(), (info.threshold / MB).toInt())
    }
}
