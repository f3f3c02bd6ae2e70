/*
 * The older third-party sign-in, posting to the same path as PassportApi.appLoginByThirdParty.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.data.remote.entity.thirdparty.ThirdPartySignInEntity
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** The older third-party sign-in API (base TorvoVexInfo.apiUrl). */
interface ThirdPartyApiService {
    /**
     * It differs from the PassportApi call only in reading data as ThirdPartySignInEntity.
     */
    @POST("account/ma-passport/api/appLoginByThirdParty")
    fun appLoginByThirdParty(@HeaderMap headers: Map<String, String>, @Header("DS") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<ThirdPartySignInEntity>>>
}
