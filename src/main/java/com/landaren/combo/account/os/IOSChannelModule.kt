/*
 * Declares operations for each channel, with results delivered through onSuccess and onFailure
 * callbacks rather than return values. Product queries and updates share IProductListCallback,
 * while the goods-platform list has its own callback with typed entities and error codes.
 */
package com.landaren.combo.account.os

import com.dalvivex.sdk.platform.entity.GoodsPlatProductEntity

/**
 *提供各渠道独有的接口
 */
interface IOSChannelModule {

    fun needGuardian()
    fun needRealName()

    interface IPromotionalMessageCallback {
        fun onSuccess(code: Int, message: String)
        fun onFailure(desc: String)
    }

    fun showPromotionalMessage(callback: IPromotionalMessageCallback)

    interface IProductListCallback {
        // Each product arrives as a map with string keys; both getProductList and setProducts
        // report here.
        fun onSuccess(retData: List<Map<String, Any?>>)
        fun onFailure(desc: String)
    }

    fun getProductList(currency: String?, data: String?, callback: IProductListCallback)

    fun setProducts(data: String?, callback: IProductListCallback)


    interface IGoodsListCallback {
        // Unlike the other callbacks, the goods callback passes a successType on success and a
        // numeric code on failure.
        fun onSuccess(successType: Int, retData: List<GoodsPlatProductEntity>)
        fun onFailure(code: Int, desc: String)
    }

    fun getProductListFromGoodsPlat(data: String?, callback: IGoodsListCallback)
}
