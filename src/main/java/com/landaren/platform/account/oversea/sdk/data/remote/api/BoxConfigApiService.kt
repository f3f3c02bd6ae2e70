/*
 * Reads the diagnostic settings from the box config server. getDiagnosticConfig replies in a
 * BoxConfigResponse envelope whose data.vals holds every switch as a string, and
 * DiagnosticConfigVals.toDiagnosticConfig turns those strings into a DiagnosticConfig. A number
 * that fails to parse falls back like a missing one, so batch_size "abc" gives 10. enabled must be
 * exactly "true", so "TRUE" gives false. disabled_paths " a, ,b" is split, trimmed and cleared of
 * blanks to [a, b].
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.google.gson.annotations.SerializedName
import com.landaren.platform.account.oversea.sdk.internal.diagnostic.DiagnosticConfig
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/** The diagnostic switches of the box config server, as strings. */
data class DiagnosticConfigVals(
    @SerializedName("enabled") val enabled: String? = null,
    @SerializedName("disabled_paths") val disabledPaths: String? = null,
    @SerializedName("batch_size") val batchSize: String? = null,
    @SerializedName("max_queue_size") val maxQueueSize: String? = null,
    @SerializedName("interval_seconds") val intervalSeconds: String? = null,
) {
    /** Missing numbers keep the defaults (10, 50, 10); disabled_paths is comma separated. */
    fun toDiagnosticConfig() = DiagnosticConfig(
        batchSize = batchSize?.toIntOrNull() ?: 10,
        maxQueueSize = maxQueueSize?.toIntOrNull() ?: 50,
        intervalSeconds = intervalSeconds?.toIntOrNull() ?: 10,
        enabled = enabled == "true",
        disabledPaths = disabledPaths?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList(),
    )
}

/** Reply data of getDiagnosticConfig. */
data class BoxConfigEntity(@SerializedName("vals") val vals: DiagnosticConfigVals? = null)

/** The box config server's reply envelope. */
data class BoxConfigResponse(
    @SerializedName("retcode") val retCode: Int = 0,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: BoxConfigEntity? = null,
) {
    /**
     * Every parameter has a default, so Kotlin gives the class a no-argument constructor; a reply
     * without retcode keeps 0 and counts as a success.
     */
    val isSuccess: Boolean get() = retCode == 0
}

/** Box config server (base TorvoVexInfo.boxUrl). */
interface BoxConfigApiService {
    /**
     * The path has no leading slash, so Retrofit joins it to the path of boxUrl, which is why that
     * base must end in "/".
     */
    @GET("box/api/config/getDiagnosticConfig")
    fun getDiagnosticConfig(@Query("app_id") appId: String, @Query("client_type") clientType: String): Observable<BoxConfigResponse>
}
