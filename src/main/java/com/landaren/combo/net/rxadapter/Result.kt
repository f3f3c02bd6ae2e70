package com.landaren.combo.net.rxadapter

import com.landaren.combo.net.NetResponse

/** A whole reply (status, headers, parsed body) as `RxJavaObservableAdapter.adaptResult` emits it. */
class Result<T>(private val response: NetResponse<T>) {

    fun response(): NetResponse<T> = response
}
