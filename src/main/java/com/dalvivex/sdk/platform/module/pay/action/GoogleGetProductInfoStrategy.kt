package com.dalvivex.sdk.platform.module.pay.action

import com.dalvivex.sdk.platform.callback.GetProductInfosCallback

/** Prefetches the store prices of [productList] into the price cache; an empty answer is a failure. */
class GoogleGetProductInfoStrategy(
    private val productList: List<String>,
    private val callback: GetProductInfosCallback
) : IGetProductInfoStrategy {

    override fun execute() {
        GoogleProductPrices.query(productList, { prices ->
            if (prices.isEmpty()) callback.onFailed("set products failed | no product found in store")
            else callback.onSuccess(prices.toMutableList())
        }, { e ->
            callback.onFailed("set products failed | ${e.message}")
        })
    }
}
