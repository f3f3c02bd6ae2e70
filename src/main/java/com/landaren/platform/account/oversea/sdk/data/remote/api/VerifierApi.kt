/*
 * Verifier endpoints for action-ticket details, auth tickets made from the SToken, and the
 * age-gate ticket. The three ageGate calls all reply with an AgeTicketEntity, so one handling of
 * its status and emailCooldown serves all of them. Every call is wrapped in retrofit2.Response, so
 * the HTTP status is seen apart from the retcode.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.data.remote.entity.AgeTicketEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.CreateAuthTicketEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.GetActionTicketInfoEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** Verifier API (base TorvoVexInfo.apiUrl): action tickets, auth tickets and age tickets. */
interface VerifierApi {
    /**
     * The reply's bindThirdPartyExt tells whether the email of the third-party account is already
     * bound, and which email it is.
     */
    @POST("account/ma-verifier/api/getActionTicketInfo")
    fun getActionTicketInfo(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<GetActionTicketInfoEntity>>>

    /** Needs the SToken cookie. */
    @POST("account/ma-verifier/api/createAuthTicketBySToken")
    fun createAuthTicketBySToken(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<CreateAuthTicketEntity>>>

    /** The body is the age-gate payload itself, as a JSON string. */
    @POST("account/ma-verifier/ageGate/loadTicket")
    fun loadTicket(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body payload: String?): Observable<Response<CommonResponse<AgeTicketEntity>>>

    /**
     * Unlike loadTicket, it takes a RequestBody, so the caller builds the body itself.
     */
    @POST("account/ma-verifier/ageGate/updateTicket")
    fun updateTicket(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<AgeTicketEntity>>>

    /**
     * The reply is a whole AgeTicketEntity, so status and emailCooldown can be refreshed from it.
     */
    @POST("account/ma-verifier/ageGate/resendEmail")
    fun resendEmail(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<AgeTicketEntity>>>
}
