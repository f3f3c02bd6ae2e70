package com.torvinor.forMDKOS.module.goodsplatform

import com.torvinor.forMDKOS.module.goodsplatform.initialize.GoodsPlatInit
import com.torvinor.forMDKOS.module.goodsplatform.utils.GoodsPlatCDNUtils
import com.torvinor.forMDKOS.module.goodsplatform.utils.GoodsPlatUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.callback.GetGoodsListCallback
import com.dalvivex.sdk.platform.callback.InitAllGoodsCallback
import com.dalvivex.sdk.platform.entity.GoodsPlatProductParam

class ListGoodsApi {
    companion object {
        @JvmName("fetchGoodsList")
        fun fetchGoodsList(
            params: GoodsPlatProductParam,
            kibanaData: Map<String, Any?>,
            callback: GetGoodsListCallback?,
        ) {
            // When the director redirects index 0, the call and all its arguments are handed over
            // and none of the mode logic below runs.
            if (runtimeDirector?.isRedirect(0) == true) {
                runtimeDirector?.invocationDispatch(0, this, params, kibanaData, callback)
                return
            }

            // A missing key falls back to SAFE_MODE. Any value that is neither SIMPLE_MODE nor
            // FALLBACK_MODE takes the else branch.
            val workMode = ConfigCenter.prodConfig()
                .config["list_goods_work_mode"] ?: SAFE_MODE

            // SIMPLE_MODE and the default branch differ only in the last flag passed to the server
            // fetch. FALLBACK_MODE never contacts the server and reads the list from the CDN.
            when(workMode) {
                SIMPLE_MODE -> {
                    GoodsPlatUtils.fetchGoodsListFromServer(params, kibanaData, callback, false)
                }
                FALLBACK_MODE -> {
                    GoodsPlatCDNUtils.fetchGoodsListFromCDN(params, kibanaData, callback)
                }
                else -> {
                    GoodsPlatUtils.fetchGoodsListFromServer(params, kibanaData, callback, true)
                }
            }
        }

        // 初始化全部货品数据获取
        fun initAllGoodsId(callback: InitAllGoodsCallback?) {
            if (runtimeDirector?.isRedirect(1) == true) {
                runtimeDirector?.invocationDispatch(1, this, callback)
                return
            }
            GoodsPlatInit.initGoodsListFromCDN(callback)
        }

        // 简单模式
        const val SIMPLE_MODE = 0

        // 安全模式
        const val SAFE_MODE = 1

        // 托底模式
        const val FALLBACK_MODE = 2

        @Suppress("UNUSED")
        private val runtimeDirector: RuntimeDirector? = null
    }
}
