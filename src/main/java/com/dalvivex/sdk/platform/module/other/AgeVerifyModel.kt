/*
 * Loads the age ticket for a payload by forwarding it, with the configured language, to
 * AccountService.loadTicket, and returns the resulting observable without subscribing to it.
 */
package com.dalvivex.sdk.platform.module.other

import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.rxadapter.Result
import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import rx.Observable

class AgeVerifyModel : ApiContract.LoadTicket {
    override fun ageLoadTicket(payload: String?): Observable<Result<BaseResponse<AgeTicketEntity>>> {
        return AccountService.loadTicket(SdkConfig.getInstance().lang, payload)
    }
}
