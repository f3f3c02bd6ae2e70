package com.dalvivex.sdk.platform.module.login

import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.rxadapter.Result
import rx.Observable

/** Requests of the auto-login notice (the loading screen): the saved token's check, and the guest and provider logins. */
open class AutoLoginNoticeModel : FlexibleLoginModel() {

    /** The saved token's check, answered with its headers (the age gate's) for AgeValidator. */
    fun verifyTokenV2(uid: String?, token: String?): Observable<Result<BaseResponse<PhoneLoginEntity>>> =
        AccountService.autoLoginV2(SdkConfig.getInstance().lang, mapOf("uid" to uid, "token" to token))
}
