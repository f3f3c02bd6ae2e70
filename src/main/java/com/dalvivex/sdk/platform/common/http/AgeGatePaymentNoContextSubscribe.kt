/*
 * Validates a Result on a NoContextSubscriber and forwards the BaseResponse body and headers to
 * the abstract call0. Error feedback goes through ToastUtils.show rather than an instance toast
 * method, so nothing here needs a context. A hot-patch redirect for index 0 replaces the whole
 * call. A null Result or response, an uncastable body, or success with null data shows the
 * unknown-host message and returns.
 */
package com.dalvivex.sdk.platform.common.http

import com.landaren.combo.common.BaseResponse
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.net.rxadapter.Result
import com.landaren.combo.support.ToastUtils
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import okhttp3.Headers

/**
 * @Desc: 没有上下文的Subscribe，同时处理了统一的错误信息
 */
abstract class AgeGatePaymentNoContextSubscribe<T> : NoContextSubscriber<Result<BaseResponse<T>>>() {

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun call(t: Result<BaseResponse<T>>?) {
        if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(0, this, t)
            return//if is run hot patch method,it will return
        }
        if (t == null || t.response() == null) {
            ToastUtils.show(MultiLangManager.getString("http_unknow_host"))
            return
        }
        // The cast throws on a null body or on a body of another type, and the catch turns either
        // case into null.
        val jsonObj = try {
            t.response().body as BaseResponse<T>
        } catch (throwable: Throwable) {
            null
        }

        if (jsonObj == null) {
            ToastUtils.show(MultiLangManager.getString("http_unknow_host"))
            return
        }
        if (jsonObj.data == null && jsonObj.isSuccess) {
            ToastUtils.show(MultiLangManager.getString("http_unknow_host"))
            return
        }
        call0(jsonObj, t.response().headers())
    }

    abstract fun call0(t: BaseResponse<T>, headers: Headers)
}
