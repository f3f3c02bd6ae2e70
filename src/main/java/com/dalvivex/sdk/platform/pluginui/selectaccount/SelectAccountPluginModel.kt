/*
 * Builds the login requests behind the account list: guest login, token verification in two
 * response shapes, and age-ticket loading. Each method passes the language read from SdkConfig at
 * call time to AccountService and returns its Observable. verifyToken and verifyTokenV2 build the
 * same JSON body and differ only in endpoint and return type.
 */
package com.dalvivex.sdk.platform.pluginui.selectaccount

import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.rxadapter.Result
import com.landaren.combo.utils.JSONHelper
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
 * 账号列表业务的 Model
 */
class SelectAccountPluginModel : ApiContract.AutoLogin, ApiContract.GuestLogin, ApiContract.LoadTicket {

    /**
     * 游客模式登录
     */
    @Suppress("VisibleForTests")
    override fun guestLogin(body: RequestBody): Observable<GuestLoginEntity> =
            AccountService.guestLogin(SdkConfig.getInstance().lang, body)


    /**
     * 使用uid和token的账号登录方式
     */
    @Suppress("VisibleForTests")
    override fun verifyToken(uid: String?, token: String?): Observable<PhoneLoginEntity> {
        // Both keys are kept in the map even when uid or token is null.
        val params = mapOf("uid" to uid, "token" to token)
        val body = JSONHelper.toJSONString(params).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        return AccountService.autoLogin(SdkConfig.getInstance().lang, body)
    }

    /**
     * 使用uid和token的账号登录方式，返回包装后的响应体
     */
    fun verifyTokenV2(uid: String?, token: String?): Observable<Result<BaseResponse<PhoneLoginEntity>>> {
        // Same body as verifyToken; only the endpoint differs.
        val params = mapOf("uid" to uid, "token" to token)
        val body = JSONHelper.toJSONString(params).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

        // The return type keeps the Result and BaseResponse envelope around PhoneLoginEntity for
        // the caller.
        return AccountService.autoLoginV2(SdkConfig.getInstance().lang, body)
    }

    /**
     * 加载年龄验证的ticket
     */
    @Suppress("VisibleForTests")
    override fun ageLoadTicket(payload: String?): Observable<Result<BaseResponse<AgeTicketEntity>>> {
        // The payload is passed on as given, possibly null, without building a request body here.
        return AccountService.loadTicket(SdkConfig.getInstance().lang, payload)
    }

}
