package com.landaren.platform.utilities

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Gson conversions; bad input gives null or an empty list instead of an exception. */
object JsonHelper {
    private val gson = Gson()

    @JvmStatic
    fun toJSONString(any: Any?): String = gson.toJson(any)

    @JvmStatic
    fun <T> fromJSON(json: String?, clazz: Class<T>): T? {
        if (json.isNullOrEmpty()) return null
        return try {
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            android.util.Log.w("JsonHelper", "fromJSON failed for ${clazz.simpleName}", e)
            null
        }
    }

    /**
     * [source] as a list of [clazz]: a JSON array string, or an already parsed list (such as the
     * maps Gson makes for an untyped field), which is converted item by item.
     */
    @JvmStatic
    fun <T> toList(source: Any?, clazz: Class<T>): List<T> {
        val json = when (source) {
            null -> return emptyList()
            is String -> source
            else -> gson.toJson(source)
        }
        return try {
            gson.fromJson<List<T>>(json, TypeToken.getParameterized(List::class.java, clazz).type)
                ?.filterNotNull() ?: emptyList()
        } catch (e: Exception) {
            android.util.Log.w("JsonHelper", "toList failed for ${clazz.simpleName}", e)
            emptyList()
        }
    }
}
