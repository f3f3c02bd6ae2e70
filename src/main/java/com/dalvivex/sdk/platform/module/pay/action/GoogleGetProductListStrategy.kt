package com.dalvivex.sdk.platform.module.pay.action

import com.dalvivex.sdk.platform.callback.ProductPriceCallback
import com.dalvivex.sdk.platform.module.goodsplat.cache.ChannelProductCacheManager

/**
 * Store prices of [productList]: from the price cache when every id is there (a cache hit),
 * otherwise from the store. An empty answer is a failure.
 */
class GoogleGetProductListStrategy(
    private val productList: List<String>,
    private val callback: ProductPriceCallback
) : IGetProductListStrategy {

    override fun execute() {
        ChannelProductCacheManager.retrievalDataFromChannelCache(productList)
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                callback.onSuccess(it.toMutableList(), true)
                return
            }
        GoogleProductPrices.query(productList, { prices ->
            if (prices.isEmpty()) callback.onFailed("getProductList failed | no product found in store")
            else callback.onSuccess(prices.toMutableList(), false)
        }, { e ->
            callback.onFailed("getProductList failed | ${e.message}")
        })
    }
}
