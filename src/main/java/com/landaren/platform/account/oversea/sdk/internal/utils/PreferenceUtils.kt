package com.landaren.platform.account.oversea.sdk.internal.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Plain SharedPreferences access for the account SDK; the forms without a file name use the SDK's
 * default file.
 */
object PreferenceUtils {
    private const val DEFAULT_FILE = "porte_os_sdk_pref"

    private fun sp(context: Context, file: String): SharedPreferences =
        context.getSharedPreferences(file, Context.MODE_PRIVATE)

    @JvmStatic
    fun getString(context: Context, key: String): String? = getString(context, DEFAULT_FILE, key)

    @JvmStatic
    fun getString(context: Context, file: String, key: String): String? = sp(context, file).getString(key, null)

    @JvmStatic
    fun saveString(context: Context, key: String, value: String?) = saveString(context, DEFAULT_FILE, key, value)

    @JvmStatic
    fun saveString(context: Context, file: String, key: String, value: String?) {
        sp(context, file).edit().putString(key, value).apply()
    }

    @JvmStatic
    fun removeString(context: Context, key: String) = remove(context, DEFAULT_FILE, key)

    @JvmStatic
    fun remove(context: Context, file: String, key: String) {
        sp(context, file).edit().remove(key).apply()
    }

    @JvmStatic
    fun getBoolean(context: Context, file: String, key: String): Boolean = sp(context, file).getBoolean(key, false)

    @JvmStatic
    fun saveBoolean(context: Context, file: String, key: String, value: Boolean): Boolean =
        sp(context, file).edit().putBoolean(key, value).commit()

    /** Empties the whole file. */
    @JvmStatic
    fun clear(context: Context, file: String) {
        sp(context, file).edit().clear().apply()
    }
}
