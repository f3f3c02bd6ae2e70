package com.torvinor.module.platform

import com.google.gson.GsonBuilder
import com.torvinor.framework.base.SDKConfig

/**
 * Sends the platform layer's results that answer no indexed call (e.g. the product list) to the
 * game's callback, under the function name, as `{"retcode", "msg", "data"}`.
 */
class CallbackManager private constructor() {

    private val gson = GsonBuilder().serializeNulls().create()

    fun callOtherResult(funcName: String, code: Int, message: String?, data: Any? = null) {
        val body = linkedMapOf("retcode" to code, "msg" to (message ?: ""), "data" to (data ?: emptyMap<String, Any?>()))
        SDKConfig.instance.callback(funcName, gson.toJson(body))
    }

    companion object {
        private val instance = CallbackManager()

        @JvmStatic
        fun getInstance(): CallbackManager = instance
    }
}
