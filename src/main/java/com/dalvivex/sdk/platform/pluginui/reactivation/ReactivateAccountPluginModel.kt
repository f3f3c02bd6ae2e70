/*
 * Builds the reactivation request for the HTTP path, turning an action ticket into an observable
 * login entity.
 */
package com.dalvivex.sdk.platform.pluginui.reactivation

import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import rx.Observable

class ReactivateAccountPluginModel : ApiContract.ReactivateAccount{
    override fun reactivateAccount(actionTicket: String): Observable<PhoneLoginEntity> {
        val map = HashMap<String, String>()
        map["action_ticket"] = actionTicket
        // The ticket goes in unsigned via completeNotSign, with the SDK's configured language
        // passed alongside.
        return  AccountService.reactivateAccount(SdkConfig.getInstance().lang, HttpCompleteUtils.completeNotSign(map))
    }

}
