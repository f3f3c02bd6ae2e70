package com.landaren.combo.net.rxadapter

import com.landaren.combo.net.NetResponse

/** A reply whose HTTP status is not 2xx; [code] is that status. */
class HttpException(response: NetResponse<*>) :
    RuntimeException("HTTP ${response.code()} ${response.message()}") {

    private val code: Int = response.code()
    private val statusMessage: String = response.message()

    fun code(): Int = code

    fun message(): String = statusMessage
}
