/*
 * Passport sign-in endpoints as a Retrofit interface returning RxJava Observables. Every reply is
 * wrapped in retrofit2.Response, so a non-2xx HTTP status reaches the subscriber as a Response
 * with a null body rather than as an error; only a failure to get a reply at all ends in onError.
 * The caller must therefore check both the HTTP status and the CommonResponse retcode. All replies
 * except getConfig extend LoginResultEntity, so one toAccount and the same needReactive,
 * needBindEmail and needBindThirdParty checks serve every sign-in, register and bind call.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByAuthTicketEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByPasswordEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByThirdPartyEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.BindThirdPartyBySTokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.GetConfigEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.RegisterByThirdPartyEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/**
 * Passport sign-in API (base TorvoVexInfo.apiUrl). Every call is a signed JSON POST: common and
 * step headers, DS = RequestUtils.createSign(params), body = the same params.
 */
interface PassportApi {
    /**
     * Replies that ask for more than a plain failure, such as retcode -3101 for a captcha or -3235
     * for new-device risk verification, come back with the matching CommonResponse predicate true.
     */
    @POST("account/ma-passport/api/appLoginByPassword")
    fun appLoginByPassword(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<AppLoginByPasswordEntity>>>

    /**
     * A successful reply may hold an action ticket in place of, or next to, the account, so check
     * the need* methods before relying on toAccount.
     */
    @POST("account/ma-passport/api/appLoginByThirdParty")
    fun appLoginByThirdParty(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<AppLoginByThirdPartyEntity>>>

    /**
     * The reply is read like the other sign-ins; RiskVerifyActionType.TYPE_AUTH_TICKET is the
     * risk-verify scene of this sign-in.
     */
    @POST("account/ma-passport/api/appLoginByAuthTicket")
    fun appLoginByAuthTicket(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<AppLoginByAuthTicketEntity>>>

    /** Needs header x-rpc-acc_reactivate: 1. */
    @POST("account/ma-passport/api/reactivateAccount")
    fun reactivateAccount(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<Any>>>

    /**
     * The reply has the same shape as a sign-in, so the new account also goes through
     * LoginResultEntity.toAccount.
     */
    @POST("account/ma-passport/api/registerByThirdParty")
    fun registerByThirdParty(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<RegisterByThirdPartyEntity>>>

    /** Needs the SToken cookie. */
    @POST("account/ma-passport/api/bindThirdPartyBySToken")
    fun bindThirdPartyBySToken(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<BindThirdPartyBySTokenEntity>>>

    /**
     * Not a sign-in: the reply is a GetConfigEntity, whose isAgeGateEnabled stays false when the
     * field is missing because all of its parameters have defaults.
     */
    @POST("account/ma-passport/api/getConfig")
    fun getConfig(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<GetConfigEntity>>>
}
