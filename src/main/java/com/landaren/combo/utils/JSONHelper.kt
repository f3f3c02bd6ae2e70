package com.landaren.combo.utils

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.json.JSONObject

/**
 * JSON conversions on Gson for the combo layer; parse errors answer null instead of throwing.
 */
object JSONHelper {
    private val gson = Gson()

    @JvmStatic
    fun <T> fromJSON(json: String?, clazz: Class<T>): T? {
        if (json.isNullOrEmpty()) return null
        return try {
            gson.fromJson(json, clazz)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    @JvmStatic
    fun toJSONString(obj: Any?): String = gson.toJson(obj)

    @JvmStatic
    fun obj2JSONObject(obj: Any?): JSONObject = JSONObject(toJSONString(obj))
}
