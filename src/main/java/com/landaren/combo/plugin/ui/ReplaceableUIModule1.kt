/*
 * Routes an InvokeResult by its invokeName. A result named "plugin_do_action" is packed into JSON
 * and sent over the transfer bridge to fixed receiver and method names. Any other result is handed
 * back to its own process method with its fields unchanged.
 */
package com.landaren.combo.plugin.ui

import com.landaRen.support.utils.GsonUtils
import com.landaren.combo.base.InvokeResult
import com.landaren.combo.bridge.TransferBridgeFactory
import org.json.JSONObject

internal object ReplaceableUIModule1 : (InvokeResult) -> Unit {
    override fun invoke(result: InvokeResult) {
        if (result.invokeName != "plugin_do_action") {
            result.process(
                result.invokeIndex,
                result.invokeName,
                result.returnCode,
                result.returnMessage,
                result.data,
                result.errMsg
            )
        } else {
            // Plugin actions are answered through the transfer bridge
            val info = JSONObject()
            val message = HashMap<String, Any>()
            message["retcode"] = result.returnCode
            message["msg"] = result.returnMessage
            // The map cannot hold null, so a missing data value becomes a bare object.
            message["data"] = result.data ?: Any()
            if (result.errMsg.isNotEmpty()) {
                message["err_msg"] = result.errMsg
            }
            info.putOpt("index", result.invokeIndex)
            // The message map is serialized to a string first, so "data" holds JSON text nested
            // inside the outer JSON.
            info.putOpt("data", GsonUtils.toString(message))

            TransferBridgeFactory.loadITransferBridge()
                .sendMessage("MiHoYoSDK", "OnGetInvokeResponse", info.toString())
        }
    }


}
