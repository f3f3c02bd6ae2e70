package com.torvinor.forMDKOS.module.goodsplatform.initialize

import com.torvinor.framework.utils.ComboLog
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import com.landaren.combo.net.rxadapter.HttpException
import com.landaren.combo.net.rxadapter.RxJavaObservableAdapter
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.torvinor.module.platform.data.SDKData
import com.landaren.combo.info.SDKInfo
import com.dalvivex.sdk.platform.callback.InitAllGoodsCallback
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.InitAllGoodsEntityResponse
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GoodsPlatInit {
    companion object {
        // 请求服务器(CDN)获取使用承载支付的全量单号
        fun initGoodsListFromCDN(
            initCallback: InitAllGoodsCallback?
        ) {
            if (runtimeDirector?.isRedirect(0) == true) {
                runtimeDirector?.invocationDispatch(0, this, initCallback)
                return
            }
            val builder = ComboNetClient.default()
                .requestUrl(assembleUrl())
                .withClientConfig { it }
                .withRequestConfig {
                    // The same index 0 as the outer method is checked here. Its result is cast to
                    // OkHttpRequestBuilder, so a redirected handler must return one.
                    if (runtimeDirector?.isRedirect(0) == true) {
                        runtimeDirector?.invocationDispatch(0, null, it) as OkHttpRequestBuilder
                    } else {
                        val config = SdkConfig.getInstance()
                        // With no logged-in user, an empty routing account is still sent rather
                        // than the header being dropped.
                        val userId = SDKData.getInstance().userData?.openId ?: ""
                        it.headers(
                            "x-rpc-package_name" to config.packageName,
                            "X-RPC-Sub_Channel_ID" to SDKInfo.subChannelId().toString(),
                            "X-RPC-Routing-Account" to userId,
                            "X-RPC-Routing-Biz" to ConfigCenter.currentConfig().gameBiz,
                        ).get()
                    }
                }
                .newCall(InitAllGoodsEntityResponse::class.java)
            // retry(3L) resubscribes up to three more times, so one failing fetch makes up to four
            // requests before onError. Results are delivered on the main thread.
            RxJavaObservableAdapter.adaptWithBaseResponse(builder)
                .retry(3L)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : Subscriber<BaseResponse<InitAllGoodsEntityResponse>?>() {
                    override fun onCompleted() {
                        if (runtimeDirector?.isRedirect(0) == true) {
                            runtimeDirector?.invocationDispatch(0, this, *ArrayHelper.EMPTY)
                            return
                        }
                        ComboLog.d(
                            "getListgoods onCompleted"
                        )
                    }

                    override fun onError(e: Throwable?) {
                        if (runtimeDirector?.isRedirect(1) == true) {
                            runtimeDirector?.invocationDispatch(1, this, e)
                            return
                        }
                        // Failures that are not HTTP errors, such as timeouts, are reported with
                        // code -1.
                        val code = if (e is HttpException) {
                            e.code()
                        } else {
                            -1
                        }
                        // A null throwable still yields a non-null message, because msg must be a
                        // String for the error callback.
                        val msg = if (e is HttpException) {
                            e.message()
                        } else {
                            e?.message ?: "request network error"
                        }
                        onListGoodsCDNError(code, msg, initCallback)
                    }

                    override fun onNext(response: BaseResponse<InitAllGoodsEntityResponse>?) {
                        if (runtimeDirector?.isRedirect(2) == true) {
                            runtimeDirector?.invocationDispatch(2, this, response)
                            return
                        }
                        // A response flagged successful but carrying no goods list is still
                        // treated as a failure, reported with the server's retCode.
                        if (response?.isSuccess == true && response.data?.goodsList != null) {
                            ComboLog.d(
                                "getListgoods request success $response"
                            )
                            // data and goodsList were both checked non-null in the condition
                            // above, which is why !! is used here.
                            initCallback?.onSuccess(response.data!!.goodsList)
                        } else {
                            onListGoodsCDNError(
                                response?.retCode ?: -1,
                                response?.message() ?: "request server null",
                                initCallback
                            )
                        }
                    }
                })


        }

        private fun onListGoodsCDNError(
            errCode: Int, msg: String, callback: InitAllGoodsCallback?
        ) {
            if (runtimeDirector?.isRedirect(1) == true) {
                runtimeDirector?.invocationDispatch(1, this, errCode, msg, callback)
                return
            }
            // The callback fires before logging. A null callback still gets the failure logged.
            callback?.onFailed(
                errCode, msg
            )
            ComboLog.d(
                "getListgoods failed! code: $errCode msg: $msg"
            )
        }

        private fun assembleUrl(): String {
            if (runtimeDirector?.isRedirect(2) == true) {
                return runtimeDirector?.invocationDispatch(
                    2,
                    this,
                    *ArrayHelper.EMPTY
                ) as String
            }
            // Trailing "?" is stripped so the path can be appended. Example: base "base/goods?"
            // with gameBiz "abc" gives "base/goods/abc_googleplay.json".
            val baseUrl = ConfigCenter.currentConfig().url("loadAllGoodsCDN")
                .removeSuffix("?")
            val mGameBiz = ConfigCenter.currentConfig().gameBiz
            return String.format(
                "%s/%s_%s.json",
                baseUrl,
                mGameBiz,
                "googleplay"
            )
        }
        @Suppress("UNUSED")
        private val runtimeDirector: RuntimeDirector? = null
    }
}
