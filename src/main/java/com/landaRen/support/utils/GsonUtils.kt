package com.landaRen.support.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Gson conversions shared by the support layer; parse failures give empty results, not throws. */
object GsonUtils {
    private val gson = Gson()

    @JvmStatic
    fun toString(any: Any?): String = gson.toJson(any)

    /** A JSON object as a map; null, empty or malformed input gives an empty map. */
    @JvmStatic
    fun <K, V> toMaps(json: String?): Map<K, V> {
        if (json.isNullOrEmpty()) return emptyMap()
        return try {
            gson.fromJson<Map<K, V>>(json, object : TypeToken<Map<K, V>>() {}.type) ?: emptyMap()
        } catch (e: Exception) {
            LogUtils.w("toMaps failed: $json", e)
            emptyMap()
        }
    }

    /** A JSON array as a list of [clazz]; null, empty or malformed input gives an empty list. */
    @JvmStatic
    fun <T> toList(json: String?, clazz: Class<T>): List<T> {
        if (json.isNullOrEmpty()) return emptyList()
        return try {
            val type = TypeToken.getParameterized(List::class.java, clazz).type
            gson.fromJson<List<T>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            LogUtils.w("toList failed: $json", e)
            emptyList()
        }
    }
}
