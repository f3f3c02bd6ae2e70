/*
 * Fetches a goods list from the "listGoods" endpoint and delivers it to a GetGoodsListCallback on
 * the Android main thread. fetchGoodsListFromServer checks for auth_key and builds repeatable
 * query pairs plus routing headers. It then sends a GET through ComboNetClient as an RxJava
 * observable and retries once on error. After a transport error it falls back to GoodsPlatCDNUtils
 * or reports the failure. Server-side failures always go to onListGoodsError, and tracker stages
 * 1, 2 and 3 mark start, success and failure.
 */
package com.torvinor.forMDKOS.module.goodsplatform.utils

import com.torvinor.framework.utils.ComboLog
import com.torvinor.support.constants.KibanaAlarmCode
import com.torvinor.module.platform.data.SDKData
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.net.rxadapter.HttpException
import com.landaren.combo.net.rxadapter.RxJavaObservableAdapter
import com.landaren.combo.trace.H5LogProxy
import com.dalvivex.sdk.platform.callback.GetGoodsListCallback
import com.dalvivex.sdk.platform.common.utils.KibanaDataReportUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.GoodsPlatProductEntityResponse
import com.dalvivex.sdk.platform.entity.GoodsPlatProductParam
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GoodsPlatUtils {
    companion object {
        /**
         * TAG prefixes the log lines, the Kibana message and the alarm text built here.
         */
        const val TAG: String = "getListgoods"
        const val AUTH_KEY = "auth_key"
        const val AUTH_VERSION = "auth_version"
        const val CURRENCY = "currency"
        /**
         * The trailing [] lets the key repeat once per element, so goods ids "a" and "b" become
         * two goods_id_list[] query pairs.
         */
        const val GOODS_ID_LIST = "goods_id_list[]"
        const val GOODS_TYPE_LIST = "goods_type_list[]"

        /**
         * enableCDN only changes what happens after an onError. An unsuccessful or empty server
         * response never reaches the CDN path.
         */
        fun fetchGoodsListFromServer(
            params: GoodsPlatProductParam,
            kibanaData: Map<String, Any?>,
            callback: GetGoodsListCallback?,
            enableCDN: Boolean
        ) {
            MDKOSTracker.trackGoodsPlat(1)
            val queryParams = mutableListOf<Pair<String, Any>>()
            // A null or empty auth_key ends the call with code -1 before any request is built.
            // Stage 1 has already been tracked and stage 3 follows.
            if (params.authKey.isNullOrEmpty()) {
                onListGoodsError(-1, "missing params for auth_key", kibanaData, callback)
                return
            } else {
                queryParams.add(AUTH_KEY to params.authKey!!)
            }
            // Optional values are added only when they are non-empty, so blank strings are left
            // out of the query.
            if (!params.authVersion.isNullOrEmpty()) {
                queryParams.add(AUTH_VERSION to params.authVersion!!)
            }
            if (!params.currency.isNullOrEmpty()) {
                queryParams.add(CURRENCY to params.currency!!)
            }
            // Null list elements are skipped, and duplicate ids are kept as repeated pairs.
            params.goodsIdList?.forEach { it?.let { goodsId -> queryParams.add(GOODS_ID_LIST to goodsId) } }
            params.goodsTypeList?.forEach { it?.let { goodsType -> queryParams.add(GOODS_TYPE_LIST to goodsType) } }

            val call = ComboNetClient.default()
                .requestWithUrlId("listGoods")
                .withClientConfig { }
                .withRequestConfig {
                    it.queries(*queryParams.toTypedArray())
                        .headers(
                            "x-rpc-package_name" to SdkConfig.getInstance().packageName,
                            "X-RPC-Sub_Channel_ID" to SDKInfo.subChannelId().toString(),
                            "X-RPC-Routing-Account" to (SDKData.getInstance().userData?.openId
                                ?: ""),
                            "X-RPC-Routing-Biz" to ConfigCenter.currentConfig().gameBiz,
                        )
                        .get()
                }
                .newCall(GoodsPlatProductEntityResponse::class.java)
            // retry(1) resubscribes once after an error, so onError runs only after two failed
            // attempts. subscribeOn(Schedulers.io()) puts the request on the io scheduler, and
            // observeOn(AndroidSchedulers.mainThread()) delivers every callback on the main
            // thread.
            RxJavaObservableAdapter.adaptWithBaseResponse(call)
                .retry(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : Subscriber<BaseResponse<GoodsPlatProductEntityResponse>>() {
                    override fun onCompleted() {
                        ComboLog.d("$TAG onCompleted")
                    }

                    override fun onError(error: Throwable?) {
                        // For an HttpException the HTTP status code and message replace the
                        // defaults. Any other throwable keeps -1 and uses its own message, or the
                        // default text when that message is null.
                        var errorCode = -1
                        var errorMsg = "request network error"
                        when (error) {
                            is HttpException -> {
                                errorCode = error.code()
                                errorMsg = error.message()
                            }
                            else -> {
                                errorMsg = error?.message ?: "request network error"
                            }
                        }

                        // With CDN enabled, the error code and message computed above are not
                        // used, and the CDN fetch takes over the callback.
                        if (enableCDN) {
                            GoodsPlatCDNUtils.fetchGoodsListFromCDN(params, kibanaData, callback)
                        } else {
                            onListGoodsError(errorCode, errorMsg, kibanaData, callback)
                        }
                    }

                    override fun onNext(t: BaseResponse<GoodsPlatProductEntityResponse>?) {
                        val goodsList = t?.data?.goodsList
                        // A null response, a non-success flag and a missing goodsList are all
                        // treated as failure. For example, a null response yields code -1 with
                        // "request server null".
                        if (t == null || !t.isSuccess || goodsList == null) {
                            val code = t?.retCode ?: -1
                            val msg = t?.message() ?: "request server null"
                            onListGoodsError(code, msg, kibanaData, callback)
                        } else {
                            ComboLog.d("$TAG request success $t")
                            MDKOSTracker.trackGoodsPlat(2)

                            KibanaDataReportUtils.handleMessage(
                                kibanaData,
                                "$TAG request data from server success. start replace channel price data: ${t?.data?.goodsList?.joinToString()}}"
                            )
                            // SUCCESS_NORMAL marks a list that came straight from the server
                            // rather than from the CDN fallback.
                            callback?.onSuccess(
                                GetGoodsListCallback.SUCCESS_NORMAL,
                                goodsList
                            )
                        }
                    }
                })
        }

        /**
         * Records stage 3 with the raw code, raises a goods-platform alarm carrying kibanaData,
         * and then notifies the callback.
         */
        private fun onListGoodsError(
            errCode: Int,
            msg: String,
            kibanaData: Map<String, Any?>,
            callback: GetGoodsListCallback?
        ) {
            MDKOSTracker.trackGoodsPlat(
                3,
                hashMapOf("error_code" to errCode)
            )
            H5LogProxy.alarm(
                KibanaAlarmCode.CODE_GOODS_PLAT_REQUEST_FAILED.code,
                "$TAG request data from server failed. code: $errCode, msg: $msg",
                kibanaData
            )

            // codes in the 4000..4999 range are reported to the callback as 103
            val result =
                if (errCode in 4000..4999) 103 else errCode

            // Only the callback sees the mapped value. A code of 4031 is tracked and alarmed as
            // 4031 but delivered as 103, while -1 passes through unchanged.
            callback?.onFailed(result, msg)
            ComboLog.d("$TAG failed! code: $errCode msg: $msg")
        }

    }

}
