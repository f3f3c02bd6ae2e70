package com.landaren.combo.bridge

import com.torvinor.framework.base.SDKConfig

/**
 * Sends messages to an object in the game engine (object, method, message). The engine's bridge
 * is registered by the host; without one, the message goes to the game's callback under the
 * method name.
 */
object TransferBridgeFactory {

    fun interface ITransferBridge {
        fun sendMessage(target: String, method: String, message: String)
    }

    @Volatile
    var bridge: ITransferBridge? = null

    fun loadITransferBridge(): ITransferBridge =
        bridge ?: ITransferBridge { _, method, message -> SDKConfig.instance.callback(method, message) }
}
