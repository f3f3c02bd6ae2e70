package com.torvinor.framework

/**
 * The game's result sink: every invoke result and notification reaches the game through
 * [onResult], keyed by the invoke function name (or the notify event).
 */
fun interface ComboCallback {
    fun onResult(funcName: String, result: String)
}
