package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.data.remote.entity.GetCrossTokenUrlBySTokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST

internal interface PassportToken {

    /**
     * DS is sent as an empty header unless the caller passes one. The common headers default to
     * TorvoVexInfo.requestCommonHeader, read at each call.
     */
    @POST("account/ma-passport/token/getCrossTokenUrlBySToken")
    @Headers("Content-Type: application/json", "Accept: application/json")
    fun getCrossTokenUrlBySToken(
        @HeaderMap headers: Map<String, String> = TorvoVexInfo.requestCommonHeader,
        @Header("DS") sign: String = "",
        @Body body: RequestBody
    ): Observable<Response<CommonResponse<GetCrossTokenUrlBySTokenEntity>>>

}
