package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.featureswitch.data.entity.FeatureSwitchEntity
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/** Feature switches of the static config server (base TorvoVexInfo.staticConfigUrl). */
interface FeatureSwitchApiService {
    /** switchEnvironment 2 is production. */
    @GET("static/api/feature/getSwitchStatus")
    fun getSwitchStatus(@Query("app_id") appId: String, @Query("switch_environment") switchEnvironment: Int): Observable<CommonResponse<FeatureSwitchEntity>>
}
