/*
 * Wraps an ordinary preferences file. Writes through Editor tag each value with a type letter,
 * encrypt it with AESUtils and store it as a string. Reads decrypt the string, check the tag and
 * parse the body. A missing, undecryptable or differently typed entry yields the caller's default.
 * Listeners and contains() work on the underlying file with its plain keys.
 */
package com.landaren.platform.utilities

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences whose values are stored AES-encrypted (see [AESUtils]); keys stay plain.
 * Each value is kept as a string "<type>:<value>" before encryption, so typed reads work.
 */
class EncryptedSharedPreferences private constructor(private val prefs: SharedPreferences) :
    SharedPreferences {

    companion object {
        /**
         * Loads or creates the AES key with this context first. Later encrypt and decrypt calls
         * take the key without a context and find it already cached.
         */
        @JvmStatic
        fun create(context: Context, name: String): SharedPreferences {
            AESUtils.key(context.applicationContext ?: context)
            return EncryptedSharedPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE))
        }

        /**
         * Example: 5 becomes "i:5" and the set {"a"} becomes "S:[\"a\"]" before encryption. null
         * gives null, which put turns into a removal. Any other type throws
         * IllegalArgumentException.
         */
        private fun encode(value: Any?): String? = when (value) {
            null -> null
            is String -> "s:$value"
            is Int -> "i:$value"
            is Long -> "l:$value"
            is Float -> "f:$value"
            is Boolean -> "b:$value"
            is Set<*> -> "S:" + org.json.JSONArray(value.toList()).toString()
            else -> throw IllegalArgumentException("unsupported type ${value.javaClass}")
        }?.let { AESUtils.encrypt(it) }

        /**
         * Reverses encode. decrypt returns "" on failure, and "" then fails the length check and
         * gives null. A bad number such as "i:x" gives null. For 'b', any body other than "true"
         * (case ignored) reads as false.
         */
        private fun decode(stored: Any?): Any? {
            val plain = (stored as? String)?.let { AESUtils.decrypt(it) } ?: return null
            if (plain.length < 2 || plain[1] != ':') return null
            val body = plain.substring(2)
            return when (plain[0]) {
                's' -> body
                'i' -> body.toIntOrNull()
                'l' -> body.toLongOrNull()
                'f' -> body.toFloatOrNull()
                'b' -> body.toBoolean()
                'S' -> org.json.JSONArray(body).let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
                else -> null
            }
        }
    }

    /**
     * The reified as? check turns a type mismatch into the default instead of an exception, for
     * example an Int stored and then read with getString.
     */
    private inline fun <reified T> read(key: String?, default: T): T =
        decode(prefs.getString(key, null)) as? T ?: default

    /**
     * Every value is decoded. Entries that cannot be decrypted map to null rather than being left
     * out.
     */
    override fun getAll(): MutableMap<String, *> =
        prefs.all.mapValuesTo(HashMap()) { decode(it.value) }

    override fun getString(key: String?, defValue: String?): String? = read(key, defValue)

    /**
     * Returns a new mutable copy, so changing it does not change storage.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        (decode(prefs.getString(key, null)) as? Set<String>)?.toMutableSet() ?: defValues

    override fun getInt(key: String?, defValue: Int): Int = read(key, defValue)

    override fun getLong(key: String?, defValue: Long): Long = read(key, defValue)

    override fun getFloat(key: String?, defValue: Float): Float = read(key, defValue)

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = read(key, defValue)

    /**
     * Checks only that the plain key exists, so the result is true even when the value cannot be
     * decrypted.
     */
    override fun contains(key: String?): Boolean = prefs.contains(key)

    override fun edit(): SharedPreferences.Editor = Editor(prefs.edit())

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    private class Editor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {
        private fun put(key: String?, value: Any?): SharedPreferences.Editor {
            val encoded = encode(value)
            // A null value removes the key, as a null write does in plain SharedPreferences.
            if (encoded == null) editor.remove(key) else editor.putString(key, encoded)
            return this
        }

        override fun putString(key: String?, value: String?) = put(key, value)
        override fun putStringSet(key: String?, values: MutableSet<String>?) = put(key, values)
        override fun putInt(key: String?, value: Int) = put(key, value)
        override fun putLong(key: String?, value: Long) = put(key, value)
        override fun putFloat(key: String?, value: Float) = put(key, value)
        override fun putBoolean(key: String?, value: Boolean) = put(key, value)
        override fun remove(key: String?): SharedPreferences.Editor = apply { editor.remove(key) }
        override fun clear(): SharedPreferences.Editor = apply { editor.clear() }
        override fun commit(): Boolean = editor.commit()
        override fun apply() = editor.apply()
    }
}
