/*
 * Validates a Result on an OverSeaProgressSubscriber and forwards the BaseResponse body and
 * headers to call0. The constructor's callback, a no-op by default, runs after the unknown-host
 * toast on each of the three rejection paths: a null Result or response, a body that fails the
 * cast, and a successful body with null data. It does not run when call0 is reached or when a
 * hot-patch redirect takes over.
 */
package com.dalvivex.sdk.platform.common.http

import com.landaren.combo.common.BaseResponse
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.net.rxadapter.Result
import com.landaren.combo.support.ToastUtils
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import okhttp3.Headers

/**
 * @Desc: 带有进度框的网络请求subscribe
 */
abstract class AgeGatePaymentProgressSubscribe<T>(val callback: () -> Unit = {}) : OverSeaProgressSubscriber<Result<BaseResponse<T>>>() {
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
            callback()
            return
        }
        val jsonObj = try {
            t.response().body as BaseResponse<T>
        } catch (throwable: Throwable) {
            null
        }

        if (jsonObj == null) {
            ToastUtils.show(MultiLangManager.getString("http_unknow_host"))
            callback()
            return
        }
        if (jsonObj.data == null && jsonObj.isSuccess) {
            ToastUtils.show(MultiLangManager.getString("http_unknow_host"))
            callback()
            return
        }
        call0(jsonObj, t.response().headers())
    }

    abstract fun call0(t: BaseResponse<T>, headers: Headers)

}
