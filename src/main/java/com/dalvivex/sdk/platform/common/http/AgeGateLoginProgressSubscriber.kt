/*
 * Checks a network Result before passing its BaseResponse body to subclasses through call0, along
 * with the response headers. When a RuntimeDirector is set and reports a redirect for index 0,
 * call hands the whole invocation to it instead. Otherwise, any of three cases shows the localized
 * unknown-host toast through the inherited showToast and stops: a null Result or response, a body
 * that is null or not a BaseResponse, or a successful body with null data.
 */
package com.dalvivex.sdk.platform.common.http

import com.torvinor.module.platform.http.ProgressSubscriber
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.net.rxadapter.Result
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import okhttp3.Headers

abstract class AgeGateLoginProgressSubscriber<T> : ProgressSubscriber<Result<BaseResponse<T>>>() {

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
        // Failed responses still reach call0, even when their data is null.
        if (jsonObj.data == null && jsonObj.isSuccess) {
            showToast(MultiLangManager.getString("http_unknow_host"))
            return
        }
        call0(jsonObj, t.response().headers())
    }

    abstract fun call0(t: BaseResponse<T>, headers: Headers)

}
