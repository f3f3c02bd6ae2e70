package com.landaren.combo.base

/**
 * One result of a game call on its way back: the call's index and name, code, message, data and
 * the player-facing error text. [process] delivers it to the game in the standard form.
 */
class InvokeResult(
    val invokeIndex: Int,
    val invokeName: String,
    val returnCode: Int,
    val returnMessage: String,
    val data: Any?,
    val errMsg: String,
    private val deliver: (index: Int, name: String, code: Int, message: String, data: Any?, errMsg: String) -> Unit
) {
    fun process(index: Int, name: String, code: Int, message: String, data: Any?, errMsg: String) {
        deliver(index, name, code, message, data, errMsg)
    }
}
