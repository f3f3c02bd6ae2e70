/*
 * Supplies the login screen's network requests as Rx Observables: guest login, token verification
 * in two response shapes, and age ticket loading. Each method first checks m__m with its own
 * index, from 0 to 3, and if redirected returns invocationDispatch's result cast to the declared
 * Observable type. Otherwise it calls AccountService, passing the current SdkConfig language. Both
 * token methods build the same JSON body and differ only in the endpoint and in whether the entity
 * arrives wrapped in Result and BaseResponse.
 */
package com.dalvivex.sdk.platform.module.login

import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.rxadapter.Result
import com.landaren.combo.utils.JSONHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.entity.GuestLoginEntity
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import rx.Observable

/**
 * <p /> 封装一些Model处理逻辑
 */
class SelectUiModel : ApiContract.AutoLogin, ApiContract.GuestLogin, ApiContract.LoadTicket {
    companion object {

        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun guestLogin(body: RequestBody): Observable<GuestLoginEntity> {
        val m__m = SelectUiModel.m__m
        if (m__m != null && m__m.isRedirect(0)) {
            return m__m.invocationDispatch(0, this, body) as Observable<GuestLoginEntity>
        } else {
            // The caller supplies the request body as is; only the language is added here.
            return AccountService.guestLogin(SdkConfig.getInstance().lang, body)
        }
    }

    override fun verifyToken(otherId: String, otherToken: String): Observable<PhoneLoginEntity> {
        val m__m = SelectUiModel.m__m
        if (m__m != null && m__m.isRedirect(1)) {
            return m__m.invocationDispatch(1, this, otherId, otherToken) as Observable<PhoneLoginEntity>
        } else {
            // otherId goes under key uid and otherToken under key token, so the IDs "42" and "abc"
            // serialize to {"uid":"42","token":"abc"}.
            val params = mapOf(
                    "uid" to otherId,
                    "token" to otherToken
            )

            // The body is the JSON text sent with media type application/json; charset=utf-8.
            return AccountService.autoLogin(SdkConfig.getInstance().lang
                    , JSONHelper.toJSONString(params).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
        }
    }

    /**
     * Not part of ApiContract.AutoLogin; it hits autoLoginV2 and returns the response inside
     * Result and BaseResponse rather than the bare PhoneLoginEntity.
     */
    fun verifyTokenV2(otherId: String, otherToken: String): Observable<Result<BaseResponse<PhoneLoginEntity>>> {
        val m__m = SelectUiModel.m__m
        if (m__m != null && m__m.isRedirect(2)) {
            return m__m.invocationDispatch(2, this, otherId, otherToken) as Observable<Result<BaseResponse<PhoneLoginEntity>>>
        } else {
            val params = mapOf(
                    "uid" to otherId,
                    "token" to otherToken
            )

            return AccountService.autoLoginV2(SdkConfig.getInstance().lang
                    , JSONHelper.toJSONString(params).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
        }
    }


    override fun ageLoadTicket(stoken: String): Observable<Result<BaseResponse<AgeTicketEntity>>> {
        val m__m = SelectUiModel.m__m
        if (m__m != null && m__m.isRedirect(3)) {
            return m__m.invocationDispatch(3, this, stoken) as Observable<Result<BaseResponse<AgeTicketEntity>>>
        } else {
            // stoken is passed directly to loadTicket; no body is built for this request.
            return AccountService.loadTicket(SdkConfig.getInstance().lang, stoken)

        }
    }
}
