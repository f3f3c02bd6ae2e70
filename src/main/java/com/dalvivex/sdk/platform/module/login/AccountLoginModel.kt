package com.dalvivex.sdk.platform.module.login

import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.landaRen.support.utils.RSAUtils
import rx.Observable

/** Requests of the account login screen: the password login, besides the guest and provider logins. */
open class AccountLoginModel : FlexibleLoginModel(), ApiContract.AccountLogin {

    /**
     * Posts {account, password, is_crypto} (the password RSA-encrypted with the legacy key,
     * [AccountService.passwordKey]) and, after a passed captcha, its {id, challenge, seccode,
     * validate}; the captcha id also goes in the risk header.
     */
    override fun login(username: String?, password: String?, id: String?, challenge: String?,
                       seccode: String?, validate: String?): Observable<PhoneLoginEntity> {
        val body = linkedMapOf<String, Any?>("account" to username,
            "password" to RSAUtils.encryptByPublicKey(password.orEmpty(), AccountService.passwordKey()), "is_crypto" to true)
        if (!id.isNullOrEmpty()) {
            body["id"] = id
            body["challenge"] = challenge
            body["seccode"] = seccode
            body["validate"] = validate
        }
        return AccountService.login(id, SdkConfig.getInstance().lang, body)
    }
}
