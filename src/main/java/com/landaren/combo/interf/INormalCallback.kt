package com.landaren.combo.interf

/**
 * The answer to a UI element's action: success with a result text, or a failure code and cause.
 */
interface INormalCallback {
    fun onSuccess(result: String?)
    fun onFailed(code: Int, e: Exception?)
}
