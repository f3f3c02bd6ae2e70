/*
 * The older password sign-in, reactivation and sign-out calls. Each reply is wrapped in
 * retrofit2.Response, so the HTTP status and the envelope's retcode are checked separately.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.data.remote.entity.signin.SignInByPasswordEntity
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** The older password sign-in API (base TorvoVexInfo.getApiUrl()). */
interface SignInApiService {
    /**
     * SignInByPasswordEntity is also the reply of reactivateAccount here, whereas
     * PassportApi.reactivateAccount, on the same path, reads data as Any.
     */
    @POST("account/ma-passport/api/signInByPassword")
    fun signInByPassword(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<SignInByPasswordEntity>>>

    /** Needs header x-rpc-acc_reactivate: 1. */
    @POST("account/ma-passport/api/reactivateAccount")
    fun reactivateAccount(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<SignInByPasswordEntity>>>

    /**
     * data is Any, so only retcode and message can be read from the reply.
     */
    @POST("account/ma-passport/api/signOut")
    fun signOut(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<Any>>>
}
