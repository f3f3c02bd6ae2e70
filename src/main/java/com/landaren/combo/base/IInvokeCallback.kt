package com.landaren.combo.base

import com.google.gson.Gson
import com.torvinor.framework.base.SDKConfig
import org.json.JSONObject

/**
 * The reply channel of one game call (its [invokeIndex] and [invokeName]). Each reply becomes an
 * [InvokeResult] handed to [handler], which by default delivers it to the game through
 * SDKConfig's callback as `{"index": i, "data": "<{retcode, msg, data, err_msg?}>"}` (the data is
 * a JSON text inside the JSON). Extras become fields of "data".
 */
open class IInvokeCallback(
    val invokeIndex: Int,
    val invokeName: String,
    private val handler: (InvokeResult) -> Unit = { it.process(it.invokeIndex, it.invokeName, it.returnCode, it.returnMessage, it.data, it.errMsg) }
) {

    fun callbackSuccess(message: String?, vararg extras: Pair<String, Any?>) {
        callback(0, message, *extras)
    }

    fun callbackSuccess(message: String?, key: String, value: Any?) {
        callback(0, message, key to value)
    }

    fun callbackSuccess(message: String?, data: Map<String, Any?>) {
        send(0, message, data, "")
    }

    fun callback(code: Int, message: String?, vararg extras: Pair<String, Any?>) {
        send(code, message, if (extras.isEmpty()) null else linkedMapOf(*extras), "")
    }

    fun callback(code: Int, message: String?, key: String, value: Any?) {
        callback(code, message, key to value)
    }

    /** A failure with the text the game may show to the player ([errMsg]) beside the log message. */
    fun callbackErrMsg(code: Int, message: String?, errMsg: String?) {
        send(code, message, null, errMsg ?: "")
    }

    /** A bare text answer (e.g. a permission state "0"), sent as the "data" as it is. */
    fun callbackPlainText(text: String) {
        SDKConfig.instance.callback(invokeName, JSONObject().put("index", invokeIndex).put("data", text).toString())
    }

    private fun send(code: Int, message: String?, data: Any?, errMsg: String) {
        handler(InvokeResult(invokeIndex, invokeName, code, message ?: "", data, errMsg, ::deliver))
    }

    private fun deliver(index: Int, name: String, code: Int, message: String, data: Any?, errMsg: String) {
        val body = LinkedHashMap<String, Any?>()
        body["retcode"] = code
        body["msg"] = message
        body["data"] = data ?: emptyMap<String, Any?>()
        if (errMsg.isNotEmpty()) body["err_msg"] = errMsg
        val result = JSONObject().put("index", index).put("data", gson.toJson(body))
        SDKConfig.instance.callback(name, result.toString())
    }

    private companion object {
        val gson: Gson = Gson().newBuilder().serializeNulls().create()
    }
}
