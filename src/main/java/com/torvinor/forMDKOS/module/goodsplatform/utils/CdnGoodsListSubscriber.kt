/*
 * Receives the single CDN goods-list response and turns it into a callback result. Transport
 * errors and unsuccessful or empty responses both go to GoodsPlatCDNUtils.onListGoodsCDNError. A
 * usable list is narrowed by localFilter, then flagged by levelFilter, and passed to onSuccess as
 * SUCCESS_CDN. workingMode is the value read by fetchGoodsListFromCDN and decides whether success
 * is tracked.
 */
package com.torvinor.forMDKOS.module.goodsplatform.utils

import com.torvinor.framework.utils.ComboLog
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.rxadapter.HttpException
import com.dalvivex.sdk.platform.callback.GetGoodsListCallback
import com.dalvivex.sdk.platform.entity.GoodsPlatProductEntityResponse
import com.dalvivex.sdk.platform.entity.GoodsPlatProductParam
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import rx.Subscriber

internal class CdnGoodsListSubscriber(
        private val kibanaData: Map<String, Any?>,
        private val callback: GetGoodsListCallback?,
        private val workingMode: Any,
        private val params: GoodsPlatProductParam
) : Subscriber<BaseResponse<GoodsPlatProductEntityResponse>>() {
    override fun onCompleted() {
        ComboLog.d("getListgoods onCompleted")
    }

    override fun onError(e: Throwable?) {
        // Stays -1 unless the error is an HttpException, whose status code replaces it.
        var code = -1
        val msg = when (e) {
            is HttpException -> {
                code = e.code()
                e.message()
            }
            else -> e?.message ?: "request network error"
        }
        GoodsPlatCDNUtils.onListGoodsCDNError(code, msg, kibanaData, callback)
    }

    override fun onNext(response: BaseResponse<GoodsPlatProductEntityResponse>?) {
        // A response counts as failed when it is missing, not successful, or has no goods list;
        // retCode falls back to -1 when the response itself is null.
        if (response == null || !response.isSuccess || response.data?.goodsList == null) {
            GoodsPlatCDNUtils.onListGoodsCDNError(
                    response?.retCode ?: -1,
                    response?.message() ?: "request server null",
                    kibanaData, callback)
        } else {
            ComboLog.d("getListgoods request success $response")
            if (workingMode == 2) {
                // work mode 2: report the CDN request success
                MDKOSTracker.trackGoodsPlat(2)
            }
            callback?.onSuccess(GetGoodsListCallback.SUCCESS_CDN,
                    GoodsPlatCDNUtils.levelFilter(
                            GoodsPlatCDNUtils.localFilter(params, response.data!!.goodsList!!)
                    )
            )
        }
    }
}
