/*
 * Supplies the map of feature switch states, fetched from the remote config service with stored
 * and bundled copies as fallbacks. init starts an asynchronous request, saves the whole response
 * as JSON in preferences, then drops the in-memory map. get looks in memory first, then parses the
 * stored JSON, then the bundled asset file, and caches whichever map it gets.
 * TorvoVexInfo.applicationContext has to be set for the stored copy to be written or read.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landaren.platform.account.oversea.sdk.TorvoVexProducts
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.data.remote.api.FeatureSwitchApiService
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.featureswitch.data.entity.FeatureSwitchEntity
import com.landaren.platform.account.oversea.sdk.featureswitch.data.entity.SwitchStatusMap
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.subscribeNext
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.CommUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.PreferenceUtils

/**
 * 此开关主要用来控制具体的功能是否能被使用
 */
object FeatureSwitchManager {


    private const val assetFileName = "defaultFeatureSwitch.json"

    /**
     * Marked volatile because the network callback clears it while get() may read it on another
     * thread.
     */
    @Volatile
    private var switchMap: SwitchStatusMap? = null


    /**
     * 配置更新
     */
    fun init(product: TorvoVexProducts) {

        // Only the DEFAULT and COMMUNITY products fetch switches; other products use whatever
        // get() finds in storage or the asset.
        if (product != TorvoVexProducts.DEFAULT && product != TorvoVexProducts.COMMUNITY) {
            return
        }

        // A null service ends init without a request, so get() serves the stored or bundled map.
        val service = HttpUtils.create(FeatureSwitchApiService::class.java, TorvoVexInfo.staticConfigUrl)
                ?: run {
                    LogUtils.e("service is null in updateAndSave", module = Module.API, action = "torvoVexNonUI/service/null")
                    return
                }

        service.getSwitchStatus(appId = TorvoVexInfo.appId, switchEnvironment = 2)
                .dispatchDefault()
                .subscribeNext({ data ->
                    LogUtils.i("getSwitchStatus success data:$data",  module = Module.API, action = "featureSwitch/fetch/success")

                    // Without an application context, the fetched data is only logged and neither
                    // stored nor cached.
                    TorvoVexInfo.applicationContext?.let {
                        // The full response, wrapper included, is stored, which is why get()
                        // parses it back as a CommonResponse.
                        PreferenceUtils.saveString(it,
                                "feature_switch_map",
                                Gson().toJson(data))
                        // Clearing the cache makes the next get() parse this newly stored copy
                        // instead of returning the old map.
                        switchMap = null
                        LogUtils.i("feature switch sp update success",  module = Module.API, action = "featureSwitch/fetch/updated")

                    }

                }, {
                    // A failed fetch changes nothing, so the previously stored or bundled map
                    // stays in use.
                    LogUtils.w("getSwitchStatus error:$it",  module = Module.API, action = "featureSwitch/fetch/failed")
                })
    }


    fun get(): SwitchStatusMap {

        switchMap
                ?.let {
                    LogUtils.i("get memory cache feature switch", module = Module.API, action = "featureSwitch/loadFromMemory")
                    return it
                }


        val spJSON = TorvoVexInfo.applicationContext?.let {
            PreferenceUtils.getString(it, "feature_switch_map")
        }

        // A missing value or any parse exception leaves the cache null, which sends get() on to
        // the bundled asset.
        switchMap = try {
            LogUtils.i("get sp feature switch", module = Module.API, action = "featureSwitch/loadFromFile")

            Gson().fromJson<CommonResponse<FeatureSwitchEntity>>(spJSON, object : TypeToken<CommonResponse<FeatureSwitchEntity?>?>() {}.type).data?.switchStatusMap
        } catch (e: Exception) {
            LogUtils.e("failed to parse the feature switch", module = Module.API, action = "torvoVexNonUI/featureSwitch/parse")
            e.printStackTrace()
            null
        }

        if (switchMap == null) {
            LogUtils.i("get asset feature switch", module = Module.API, action = "featureSwitch/loadFromAssets/failed")
            val jsonString = CommUtils.getAssetString(TorvoVexInfo.applicationContext, assetFileName)

            // The bundled asset uses the same response format as the stored copy, and the map it
            // yields is cached for later calls.
            switchMap = Gson().fromJson<CommonResponse<FeatureSwitchEntity>>(jsonString, object : TypeToken<CommonResponse<FeatureSwitchEntity?>?>() {}.type).data?.switchStatusMap
        }

        return switchMap!!
    }


}
