/*
 * Builds the age-update request for a ticket: the ticket id and birthday go into a JSON body,
 * which is passed with the configured language to AccountService.updateTicket. The observable is
 * returned without being subscribed, so the request runs only once a caller subscribes.
 */
package com.dalvivex.sdk.platform.module.other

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

class AgeInputModel : ApiContract.UpdateTicket {
    override fun ageUpdateTicket(ticketId: String?, birthday: String?): Observable<Result<BaseResponse<AgeTicketEntity>>> {
        // A null ticket id or birthday becomes an empty string, so both keys are always present in
        // the JSON.
        val mutableMapOf = mutableMapOf(
                "ticket_id" to (ticketId ?: ""),
                "birthday" to (birthday ?: "")
        )
        // The map is serialized by GsonUtils and sent as UTF-8 JSON.
        val body = RequestBody.create(
                "application/json; charset=utf-8".toMediaTypeOrNull(),
                GsonUtils.toString(mutableMapOf)
        )
        return AccountService.updateTicket(SdkConfig.getInstance().lang, body)
    }
}
