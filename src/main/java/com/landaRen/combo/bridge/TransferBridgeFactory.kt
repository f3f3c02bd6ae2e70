package com.landaren.combo.bridge

import android.util.Log

/**
 * Holds the engine bridge that the game registers. Until one is registered, messages are logged
 * and dropped, since there is no engine to take them.
 */
object TransferBridgeFactory {
    private val noEngine = ITransferBridge { objectName, methodName, message ->
        Log.w("TransferBridge", "no engine bridge: $objectName.$methodName($message)")
    }

    @Volatile
    private var bridge: ITransferBridge? = null

    /** The engine-side object that receives UI messages ([receiver] of [register]). */
    @Volatile
    var receiver: String = ""
        private set

    fun register(bridge: ITransferBridge, receiver: String) {
        this.bridge = bridge
        this.receiver = receiver
    }

    fun loadITransferBridge(): ITransferBridge = bridge ?: noEngine
}
