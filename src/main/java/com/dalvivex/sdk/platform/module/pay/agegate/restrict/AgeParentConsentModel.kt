/*
 * Builds the age gate's parent-consent request as a JSON body holding only the ticket id, and
 * sends it through AccountService with the SDK's current language.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.restrict

import com.landaRen.support.utils.GsonUtils
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.rxadapter.Result
import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.config.SdkConfig
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import rx.Observable

class AgeParentConsentModel: ApiContract.RequestParentConsent {

    override fun ageRequestParentConsent(ticketId: String?): Observable<Result<BaseResponse<Any>>> {
        // A null ticket id is sent as an empty string rather than being dropped from the body.
        val body = mutableMapOf("ticket_id" to (ticketId ?: ""))
        val requestBody = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), GsonUtils.toString(body))
        // The presenter subscribes to the returned Observable.
        return AccountService.requestParentConsent(SdkConfig.getInstance().lang, requestBody)
    }
}
