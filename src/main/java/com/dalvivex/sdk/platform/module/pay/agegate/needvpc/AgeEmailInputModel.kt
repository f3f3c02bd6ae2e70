/*
 * Builds a JSON request that updates an age gate ticket with a parent's email, encrypting the
 * email with RSAUtils' public key. It returns the AccountService Observable without subscribing,
 * so the presenter decides when the request runs.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.needvpc

import com.landaRen.support.utils.GsonUtils
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.rxadapter.Result
import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.module.pay.agegate.RSAUtils
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import rx.Observable

class AgeEmailInputModel : ApiContract.UpdateTicketForParentEmail {

    override fun ageUpdateTicket(
        ticketId: String?,
        parentEmail: String?
    ): Observable<Result<BaseResponse<AgeTicketEntity>>>? {
        val payloadMap = mutableMapOf<String, Any>()
        // Null arguments become empty strings, and the email is encrypted even when empty.
        payloadMap["ticket_id"] = ticketId ?: ""
        payloadMap["parent_email"] = RSAUtils.encryptByPublicKey(parentEmail ?: "")
        payloadMap["birthday"] = ""
        val mediaTyp: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
        // GsonUtils turns the map into one JSON object with exactly the three keys set above.
        val body = RequestBody.create(mediaTyp, GsonUtils.toString(payloadMap))
        return AccountService.updateTicket(SdkConfig.getInstance().lang, body)
    }
}
