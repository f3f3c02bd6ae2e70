/*
 * JvmName lets Java reach delegate as a static method of a PrefsDelegate class. The delegate keeps
 * no value of its own: every read and every write goes straight to the SharedPreferences.
 */
@file:JvmName("PrefsDelegate")

package com.landaRen.sdk.inner.localremote

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property stored in these preferences under [key] ([default] while unset). Supports String,
 * Int, Long, Float and Boolean, by the type of [default].
 */
@Suppress("UNCHECKED_CAST")
fun <T> SharedPreferences.delegate(key: String, default: T): ReadWriteProperty<Any, T> =
    object : ReadWriteProperty<Any, T> {
        // The getter is picked by the runtime type of default. A null default, or a type such as
        // Double, throws on the first read.
        override fun getValue(thisRef: Any, property: KProperty<*>): T = when (default) {
            is String -> getString(key, default) as T
            is Int -> getInt(key, default) as T
            is Long -> getLong(key, default) as T
            is Float -> getFloat(key, default) as T
            is Boolean -> getBoolean(key, default) as T
            else -> throw IllegalArgumentException("unsupported type for $key")
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            val editor = edit()
            // The setter is picked by the type of the new value, so assigning null throws here.
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                else -> throw IllegalArgumentException("unsupported type for $key")
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, with no result to check.
            editor.apply()
        }
    }
