package com.landaren.combo.net

import okhttp3.Headers

/**
 * One HTTP reply: the raw okhttp response (its body already read and closed) and the parsed
 * [body], which is null when the status is not 2xx or the reply was empty.
 */
class NetResponse<T>(val rawResponse: okhttp3.Response, val body: T?) {

    fun code(): Int = rawResponse.code

    fun message(): String = rawResponse.message

    fun headers(): Headers = rawResponse.headers

    fun isSuccessful(): Boolean = rawResponse.isSuccessful
}
