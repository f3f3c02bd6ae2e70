/*
 * Wraps the reactivation request for the reactivation screen: the action ticket is sent with the
 * SDK's language, and the answer arrives as an Observable of PhoneLoginEntity.
 */
package com.dalvivex.sdk.platform.module.login

import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import rx.Observable

/** The reactivation screen's request: the deactivated account's action ticket reactivates it. */
class ReactivateAccountModel : ApiContract.ReactivateAccount {
    /**
     * The language is read from SdkConfig on each call, not when the model is built.
     */
    override fun reactivateAccount(actionTicket: String?): Observable<PhoneLoginEntity> =
        AccountService.reactivateAccount(SdkConfig.getInstance().lang, mapOf("action_ticket" to actionTicket))
}
