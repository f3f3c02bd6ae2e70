package com.landaren.platform.account.oversea.sdk.internal.shared.utils

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

object GsonUtils {

    private val gson = Gson()

    /**
     * A serialisation failure yields "" rather than an exception.
     */
    fun toString(obj: Any?): String {
        return try {
            gson.toJson(obj) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns null on malformed or mismatched JSON. The full input is written to the verbose log
     * on every call.
     */
    fun <T> toBean(gsonString: String, cls: Class<T>): T? {
        LogUtils.v(
            "Start parsing json $gsonString",
            logTag = "utils/toBean/invoke",
            module = Module.API,
        )
        return try {
            gson.fromJson(gsonString, cls)
        } catch (e: Exception) {
            LogUtils.i(
                "Error parsing json $gsonString, msg:${e.message}",
                logTag = "utils/toBean/failed",
                module = Module.API,
            )
            null
        }
    }

    inline fun <reified T> toBean(json: String): T? {
        LogUtils.v(
            "Start parsing json $json",
            logTag = "utils/toBean/invoke",
            module = Module.API,
        )
        return try {
            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
        } catch (e: Exception) {
            LogUtils.i(
                "Error parsing json $json , msg:${e.message}",
                logTag = "utils/toBean/failed",
                module = Module.API,
            )
            null
        }
    }

    /**
     * Input that is not a JSON array gives an empty list. If one element fails, the elements
     * parsed before it are returned and the rest are dropped.
     */
    fun <T> toList(json: String, clazz: Class<T>): List<T> {
        val arrayList = ArrayList<T>()
        return try {
            val array =
                JsonParser.parseString(json).asJsonArray
            for (elem in array) {
                arrayList.add(
                    Gson().fromJson(elem, clazz)
                )
            }
            arrayList
        } catch (e: java.lang.Exception) {
            arrayList
        }
    }
}
