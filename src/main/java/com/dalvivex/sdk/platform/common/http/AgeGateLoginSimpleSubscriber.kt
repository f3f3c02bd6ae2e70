/*
 * Applies the same response checks as the login progress subscriber, but on top of
 * SimpleSubscriber. call defers to the RuntimeDirector in m__m when it reports a redirect for
 * index 0. Otherwise, a missing Result or response, a body that cannot be cast to BaseResponse, or
 * a success flag paired with null data ends with the unknown-host toast through showToast. Every
 * other body, successful or not, goes to call0 with the headers.
 */
package com.dalvivex.sdk.platform.common.http

import com.torvinor.module.platform.http.SimpleSubscriber
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.net.rxadapter.Result
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import okhttp3.Headers

/**
 * @Desc: 简单的请求处理
 */
abstract class AgeGateLoginSimpleSubscriber<T> : SimpleSubscriber<Result<BaseResponse<T>>>(){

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
            showToast(MultiLangManager.getString("http_unknow_host"))
            return
        }
        val jsonObj = try {
            t.response().body as BaseResponse<T>
        } catch (throwable: Throwable) {
            null
        }

        if (jsonObj == null) {
            showToast(MultiLangManager.getString("http_unknow_host"))
            return
        }
        if (jsonObj.data == null && jsonObj.isSuccess) {
            showToast(MultiLangManager.getString("http_unknow_host"))
            return
        }
        call0(jsonObj, t.response().headers())
    }

    abstract fun call0(t: BaseResponse<T>, headers: Headers)
}
