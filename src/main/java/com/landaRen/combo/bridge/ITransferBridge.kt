package com.landaren.combo.bridge

/**
 * The way to the game engine: a message for a method of a named object on the engine's side.
 */
fun interface ITransferBridge {
    fun sendMessage(objectName: String, methodName: String, message: String)
}
