package com.torvinor.forMDKOS.module.implementation

import com.dalvivex.sdk.platform.callback.GetProductInfosCallback
import com.dalvivex.sdk.platform.callback.PayCallback
import com.dalvivex.sdk.platform.callback.ProductPriceCallback
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.action.GoogleGetProductInfoStrategy
import com.dalvivex.sdk.platform.module.pay.action.GoogleGetProductListStrategy
import com.dalvivex.sdk.platform.module.pay.action.IGetProductInfoStrategy
import com.dalvivex.sdk.platform.module.pay.action.IGetProductListStrategy
import com.dalvivex.sdk.platform.module.pay.googleV2.AbstractExtendPayClient
import com.torvinor.forMDKOS.data.PayData

/**
 * The pay module over the store's billing library: purchases run the component client registered
 * for the default game (create order, billing, verify, reissue, consume), prices come from the
 * store through the price cache. Created with `PayModule()`.
 */
class PayModule : AbstractPayModule() {

    override fun getPayClient(payData: PayData, payCallback: PayCallback): AbstractPayClient =
        AbstractExtendPayClient.getBuilder(AbstractExtendPayClient.DEFAULT_GAME)!!.build(payData, payCallback)

    override fun getProductInfoStrategy(
        productList: List<String>,
        callback: GetProductInfosCallback
    ): IGetProductInfoStrategy = GoogleGetProductInfoStrategy(productList, callback)

    override fun getProductListStrategy(
        list: List<String>,
        callback: ProductPriceCallback
    ): IGetProductListStrategy = GoogleGetProductListStrategy(list, callback)
}
