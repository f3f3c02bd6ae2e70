package com.dalvivex.sdk.platform.module.login

import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.landaRen.support.utils.RSAUtils
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.rxadapter.Result
import rx.Observable

/** Requests of the account login screen: the password login, besides the guest and provider logins. */
open class AccountLoginModel : FlexibleLoginModel() {

    /**
     * Posts {account, password, is_crypto} (the password RSA-encrypted with the legacy key,
     * [AccountService.passwordKey]) and, after a passed captcha, its {id, challenge, seccode,
     * validate}; the captcha id also goes in the risk header. The answer keeps its headers (the
     * age gate's) for AgeValidator.
     */
    fun login(username: String?, password: String?, id: String?, challenge: String?,
              seccode: String?, validate: String?): Observable<Result<BaseResponse<PhoneLoginEntity>>> {
        val body = linkedMapOf<String, Any?>("account" to username,
            "password" to RSAUtils.encryptByPublicKey(password.orEmpty(), AccountService.passwordKey()), "is_crypto" to true)
        if (!id.isNullOrEmpty()) {
            body["id"] = id
            body["challenge"] = challenge
            body["seccode"] = seccode
            body["validate"] = validate
        }
        return AccountService.loginV2(id, SdkConfig.getInstance().lang, body)
    }
}
