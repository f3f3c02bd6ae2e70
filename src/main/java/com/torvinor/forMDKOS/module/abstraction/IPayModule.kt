package com.torvinor.forMDKOS.module.abstraction

import com.dalvivex.sdk.platform.callback.GetGoodsListCallback
import com.dalvivex.sdk.platform.callback.GetProductInfosCallback
import com.dalvivex.sdk.platform.callback.PayCallback
import com.dalvivex.sdk.platform.callback.ProductPriceCallback
import com.dalvivex.sdk.platform.callback.PromotionalMessageCallback
import com.torvinor.forMDKOS.data.PayData

/** The channel's pay side: purchases, store prices and the goods-platform catalogue. */
interface IPayModule {
    fun pay(data: PayData, callback: PayCallback)

    /** [data]: a JSON array of product ids to prefetch prices for. */
    fun setProducts(data: String?, callback: GetProductInfosCallback)

    /** [data]: a JSON array of `{product_id, price_tier}`. */
    fun getProductList(currency: String?, data: String?, callback: ProductPriceCallback)

    /** [data]: a goods-platform query (GoodsPlatProductParam as JSON). */
    fun getProductListFromGoodsPlat(data: String?, callback: GetGoodsListCallback)

    fun updateProductListCache(productList: List<String>)

    fun showPromotionalMessage(callback: PromotionalMessageCallback)
}
