/*
 * Maps a message's type field to a bridge instance. Two tables are kept: a fixed global table
 * filled at init with two shared instances, and a table that register fills and unRegister
 * empties. The global table is checked first, so a registered name that matches a global entry is
 * never reached; a registered bridge is handed out through clone, while a global one is returned
 * as the same instance every time.
 */
package com.landaren.platform.account.oversea.sdk.webview.js

import android.text.TextUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.CustomLogInfoBridge
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.DeviceFPBridge
import org.json.JSONObject

object JsFactory {

    private val cacheBridge = mutableMapOf<String, BaseBridge>()
    private val globalBridge = mutableMapOf<String, BaseBridge>()

    init {
        globalBridge["getDeviceFp"] = DeviceFPBridge()
        globalBridge["getCustomLogInfo"] = CustomLogInfoBridge()
    }

    /**
     * Returns null for empty input, malformed JSON or a type found in neither table; a missing
     * type reads as an empty string, which matches only if a bridge was registered under that
     * name.
     */
    fun create(msg: String?): BaseBridge? {
        if (TextUtils.isEmpty(msg)) {
            return null
        }
        try {
            val json = JSONObject(msg)
            val type = json.optString("type")
            if (globalBridge.containsKey(type)) {
                return globalBridge[type]
            }
            // registered bridges are handed out as copies
            if (cacheBridge.containsKey(type)) {
                return cacheBridge[type]?.clone()
            }
        } catch (e: Exception) {
            LogUtils.e(
                tag = "torvoVexNonUI/json",
                module = Module.API,
                msg = "Js bridge error , msg is $msg,error is $e"
            )
            return null
        }
        return null
    }

    fun register(name: String, bridge: BaseBridge) {
        cacheBridge[name] = bridge
    }

    fun unRegister(name: String) {
        cacheBridge.remove(name)
    }

}
