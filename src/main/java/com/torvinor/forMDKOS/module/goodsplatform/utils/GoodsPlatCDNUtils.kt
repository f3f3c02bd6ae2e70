/*
 * Fetches the goods list for a currency from a CDN JSON file and reports the outcome through
 * GetGoodsListCallback. fetchGoodsListFromCDN builds the URL and the HTTP call and hands results
 * to CdnGoodsListSubscriber. That subscriber calls back into onListGoodsCDNError on failure, or
 * into localFilter and then levelFilter on success. Work mode 2 in the product config turns on
 * tracking of the request (1) and its success (2); failures are always tracked (3) and alarmed.
 */
package com.torvinor.forMDKOS.module.goodsplatform.utils

import com.torvinor.framework.toIntSafely
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.torvinor.support.constants.KibanaAlarmCode
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.net.rxadapter.RxJavaObservableAdapter
import com.landaren.combo.trace.H5LogProxy
import com.dalvivex.sdk.platform.callback.GetGoodsListCallback
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.GoodsPlatProductEntity
import com.dalvivex.sdk.platform.entity.GoodsPlatProductEntityResponse
import com.dalvivex.sdk.platform.entity.GoodsPlatProductParam
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class GoodsPlatCDNUtils {
    companion object {

        fun fetchGoodsListFromCDN(
            params: GoodsPlatProductParam,
            kibanaData: Map<String, Any?>,
            getGoodsListCallback: GetGoodsListCallback?
        ) {
            // A missing key defaults to mode 1; only a value equal to 2 enables the extra tracking
            // here and in the subscriber.
            val productWorkMode =
                ConfigCenter.prodConfig().config["list_goods_work_mode"] ?: 1
            if (productWorkMode == 2) {
                // work mode 2: report the CDN request
                MDKOSTracker.trackGoodsPlat(1)
            }
            val req = ComboNetClient.default()
                .requestUrl(assembleUrl(params.currency ?: ""))
                .withClientConfig(fetchGoodsListClientConfig)
                .withRequestConfig(CdnRequestHeaders)
                .newCall(GoodsPlatProductEntityResponse::class.java)
            RxJavaObservableAdapter.adaptWithBaseResponse(req)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(
                    CdnGoodsListSubscriber(
                        kibanaData = kibanaData,
                        workingMode = productWorkMode,
                        callback = getGoodsListCallback,
                        params = params
                    )
                )
        }

        internal fun onListGoodsCDNError(
            errCode: Int, msg: String?,
            kibanaData: Map<String, Any?>,
            callback: GetGoodsListCallback?
        ) {
            val reasonMap = hashMapOf<String, Any?>(
                "error_code" to errCode
            )
            // Tracking and the alarm both use the raw code; only the callback sees the remapped
            // one.
            MDKOSTracker.trackGoodsPlat(
                3, reasonMap
            )
            H5LogProxy.alarm(
                KibanaAlarmCode.CODE_GOODS_PLAT_REQUEST_FAILED.code,
                "getListgoods request CDN data from server failed. code: ${errCode}, msg: $msg",
                kibanaData
            )
            // 4000..4999 之间的错误码改为默认错误码 103，其余错误码原样透出
            var code = errCode
            // For example, 4040 becomes 103, while 5000 or -1 passes through unchanged.
            if (code in 4000..4999) {
                code = 103
            }
            callback?.onFailed(code, msg)
            ComboLog.d("getListgoods failed! code: $errCode msg: $msg")
        }

        private fun assembleUrl(currency: String): String {
            // Strips a trailing ? from the configured base and appends biz, region, the fixed
            // googleplay, currency and lang joined by underscores. For example, biz abc, region
            // eu, currency USD and lang en give base/abc_eu_googleplay_USD_en.json.
            return String.format(
                "%s/%s_%s_%s_%s_%s.json",
                ConfigCenter.currentConfig().url("listGoodsCDN").removeSuffix("?"),
                ConfigCenter.currentConfig().gameBiz,
                SdkConfig.getInstance().gameConfig.region,
                "googleplay", currency,
                SdkConfig.getInstance().gameConfig.lang
            )
        }

        internal fun levelFilter(
            originGoodsList: List<GoodsPlatProductEntity>
        ): List<GoodsPlatProductEntity> {
            val roleLevel = SDKData.getInstance().gameData.roleLevel.toIntSafely(1)
            // Marks entries in place rather than removing them, and returns the same list. Items
            // whose levelMin is above roleLevel get purchaseEligible false and code 1: with
            // roleLevel 10, levelMin 20 is flagged and levelMin 5 is left as is. A null levelMin
            // counts as 0.
            originGoodsList.forEach {
                if (roleLevel < (it.levelMin ?: 0)) {
                    it.purchaseEligible = false
                    it.purchaseIneligibleCode = 1
                }
            }
            return originGoodsList
        }

        internal fun localFilter(
            params: GoodsPlatProductParam,
            originGoodsList: List<GoodsPlatProductEntity>
        ): List<GoodsPlatProductEntity> {
            val goodsIdList = params.goodsIdList
            val goodsTypeList = params.goodsTypeList
            // A null or empty list switches that filter off. With both on, an item must match both
            // lists; with neither, the input list is returned unchanged.
            val showIdFilter: Boolean = goodsIdList != null && goodsIdList.isNotEmpty()
            val showTypeFilter: Boolean = goodsTypeList != null && goodsTypeList.isNotEmpty()
            return when {
                showIdFilter && showTypeFilter -> {
                    originGoodsList.filter {
                        goodsIdList!!.contains(it.goodsId) && goodsTypeList!!.contains(
                            it.goodsType
                        )
                    }
                }
                !showIdFilter && showTypeFilter -> {
                    originGoodsList.filter { goodsTypeList!!.contains(it.goodsType) }
                }
                showIdFilter && !showTypeFilter -> {
                    originGoodsList.filter { goodsIdList!!.contains(it.goodsId) }
                }
                else -> {
                    originGoodsList
                }
            }
        }
    }
}
