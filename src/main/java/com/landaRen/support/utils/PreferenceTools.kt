/*
 * Reads and writes single values in a private SharedPreferences file. Strings may target a named
 * file, while booleans, longs and removals use the default file. Writes go through apply, so they
 * return before reaching disk, yet a later read in the same process already sees them.
 */
package com.landaRen.support.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's shared preferences file ("combo_sdk_preferences" unless a file name is given). Without
 * a context reads give empty values and writes are dropped.
 */
object PreferenceTools {
    const val DEFAULT_FILE = "combo_sdk_preferences"

    /**
     * A null context gives null here, which each caller turns into a dropped write or a default
     * value.
     */
    private fun prefs(context: Context?, file: String): SharedPreferences? =
        context?.getSharedPreferences(file, Context.MODE_PRIVATE)

    @JvmStatic
    fun saveString(context: Context?, key: String, value: String?) {
        saveString(context, DEFAULT_FILE, key, value)
    }

    /**
     * In SharedPreferences a null value removes the key, so it later reads back as the empty
     * string.
     */
    @JvmStatic
    fun saveString(context: Context?, file: String, key: String, value: String?) {
        prefs(context, file)?.edit()?.putString(key, value)?.apply()
    }

    /** Missing keys give "". */
    @JvmStatic
    fun getString(context: Context?, key: String): String = getString(context, DEFAULT_FILE, key)

    @JvmStatic
    fun getString(context: Context?, file: String, key: String): String =
        prefs(context, file)?.getString(key, "") ?: ""

    @JvmStatic
    fun saveBoolean(context: Context?, key: String, value: Boolean) {
        prefs(context, DEFAULT_FILE)?.edit()?.putBoolean(key, value)?.apply()
    }

    /**
     * A missing key reads as false, and getLong below reads one as 0, so an unset key and a stored
     * default cannot be told apart.
     */
    @JvmStatic
    fun getBoolean(context: Context?, key: String): Boolean = prefs(context, DEFAULT_FILE)?.getBoolean(key, false) ?: false

    @JvmStatic
    fun saveLong(context: Context?, key: String, value: Long) {
        prefs(context, DEFAULT_FILE)?.edit()?.putLong(key, value)?.apply()
    }

    @JvmStatic
    fun getLong(context: Context?, key: String): Long = prefs(context, DEFAULT_FILE)?.getLong(key, 0L) ?: 0L

    @JvmStatic
    fun remove(context: Context?, key: String) {
        prefs(context, DEFAULT_FILE)?.edit()?.remove(key)?.apply()
    }
}
