/*
 * Calls of the passport token API. Some replies are a bare CommonResponse and others are wrapped
 * in retrofit2.Response. With a bare reply, a non-2xx HTTP status ends the Observable with an
 * error; with a wrapped one, it arrives as a Response that the caller must check.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.data.remote.entity.token.GetActionTicketBySTokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.token.GetByOldTokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.token.VerifySTokenEntity
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** Token API (base TorvoVexInfo.apiUrl). The verify calls carry the token only in the Cookie. */
interface TokenApiService {
    /**
     * A signed call with a bare reply, so callers see only the envelope, never the HTTP status or
     * headers.
     */
    @POST("account/ma-passport/token/getBySToken")
    fun getBySToken(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<CommonResponse<GetByOldTokenEntity>>

    @POST("account/ma-passport/token/verifySToken")
    fun verifySToken(@HeaderMap headers: Map<String, String>): Observable<Response<CommonResponse<VerifySTokenEntity>>>

    /**
     * Unlike verifySToken, the reply is bare and its data is Any, so success is only retcode 0.
     */
    @POST("account/ma-passport/token/verifyCookieToken")
    fun verifyCookieToken(@HeaderMap headers: Map<String, String>): Observable<CommonResponse<Any>>

    @POST("account/ma-passport/token/verifyLToken")
    fun verifyLToken(@HeaderMap headers: Map<String, String>): Observable<CommonResponse<Any>>

    /**
     * It replies with the same data type as getBySToken, but wrapped in Response, so the HTTP
     * status stays visible.
     */
    @POST("account/ma-passport/token/getByGameToken")
    fun getByGameToken(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<GetByOldTokenEntity>>>

    /**
     * Signed, with a bare reply, like getBySToken.
     */
    @POST("account/ma-passport/token/getActionTicketBySToken")
    fun getActionTicketBySToken(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<CommonResponse<GetActionTicketBySTokenEntity>>
}
