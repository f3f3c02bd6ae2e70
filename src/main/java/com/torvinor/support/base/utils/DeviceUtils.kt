package com.torvinor.support.base.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

/** Device facts sent with requests. */
object DeviceUtils {
    private const val PREFS = "combo_device"
    private const val KEY_ID = "device_id"

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL ?: ""

    @JvmStatic
    fun getDeviceVersion(): String = Build.VERSION.RELEASE ?: ""

    /** The name the owner gave the device, or its model when none is set. */
    @JvmStatic
    fun getUserName(context: Context?): String {
        val name = context?.let {
            runCatching { Settings.Global.getString(it.contentResolver, "device_name") }.getOrNull()
        }
        return if (name.isNullOrEmpty()) getDeviceModel() else name
    }

    /** A random id made on first use and kept in the app's preferences, so it stays per install. */
    @JvmStatic
    @Synchronized
    fun getDeviceID(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_ID, id).apply()
        return id
    }
}
