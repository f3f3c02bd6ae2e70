/*
 * Opens the named private preferences file on each call and reads or writes one key. Every write
 * uses commit, so it blocks until stored and returns whether it succeeded.
 */
package com.landaren.platform.utilities

import android.content.Context

/** Shared preferences read and written by file name and key. */
object PreferenceUtils {
    private fun prefs(context: Context, file: String) = context.getSharedPreferences(file, Context.MODE_PRIVATE)

    /**
     * A null value removes the key.
     */
    @JvmStatic
    fun saveString(context: Context, file: String, key: String, value: String?): Boolean =
        prefs(context, file).edit().putString(key, value).commit()

    /**
     * A missing key gives null.
     */
    @JvmStatic
    fun getString(context: Context, file: String, key: String): String? = prefs(context, file).getString(key, null)

    /** Writes at once; true when the value reached storage. */
    @JvmStatic
    fun saveBoolean(context: Context, file: String, key: String, value: Boolean): Boolean =
        prefs(context, file).edit().putBoolean(key, value).commit()

    /**
     * A missing key gives false.
     */
    @JvmStatic
    fun getBoolean(context: Context, file: String, key: String): Boolean = prefs(context, file).getBoolean(key, false)

    @JvmStatic
    fun remove(context: Context, file: String, key: String): Boolean = prefs(context, file).edit().remove(key).commit()
}
