/*
 * Builds and sends the resend-email request for the age gate. The ticket id goes into a one-entry
 * map that Gson serializes into a JSON body. That body is posted through AccountService together
 * with the SDK's current language setting.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.needvpc

import com.landaRen.support.utils.GsonUtils
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.rxadapter.Result
import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import rx.Observable

class AgeEmailResendModel : ApiContract.ResendEmail {

    override fun ageResendEmail(ticketId: String?): Observable<Result<BaseResponse<AgeTicketEntity>>> {
        val hashMap = mutableMapOf<String, String>()
        // A null ticket id is sent as an empty string rather than being left out.
        hashMap["ticket_id"] = ticketId ?: ""
        val body = RequestBody.create(
            "application/json; charset=utf-8".toMediaTypeOrNull(),
            GsonUtils.toString(hashMap)
        )
        return AccountService.resendEmail(SdkConfig.getInstance().getLang(), body)
    }
}
