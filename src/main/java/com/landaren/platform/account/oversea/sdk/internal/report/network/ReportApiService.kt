package com.landaren.platform.account.oversea.sdk.internal.report.network

import com.google.gson.JsonObject
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** Upload of report events to the data-upload server (base TorvoVexInfo.dataUploadUrl). */
interface ReportApiService {
    /** body is a JSON array of ReportRemoteEntity; the reply is {"code":0} on success. */
    @POST("loginsdk/dataUpload")
    fun postMsg(@HeaderMap headers: Map<String, String>, @Body body: RequestBody): Observable<JsonObject>
}
