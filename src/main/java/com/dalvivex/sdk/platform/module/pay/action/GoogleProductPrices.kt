package com.dalvivex.sdk.platform.module.pay.action

import com.dalvivex.sdk.platform.entity.ProductPriceEntity
import com.dalvivex.sdk.platform.module.goodsplat.cache.ChannelProductCacheManager
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryProductDetail
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import rx.Subscriber

/**
 * Asks the store for the prices of one-time products and keeps them in the channel price cache.
 * A product's price is its amount in micros (an integer, so that prices compare), its raw price the
 * store's formatted text. Products the store does not know, or that have no valid price, are left out.
 */
internal object GoogleProductPrices {

    fun query(ids: List<String>, onResult: (List<ProductPriceEntity>) -> Unit, onError: (Throwable) -> Unit) {
        val detail = GoogleQueryProductDetail(ids.distinct(), "1")
        detail.skuWithSkuDetails.subscribe(object : Subscriber<Map<String, ProductDetailCompat>>() {
            override fun onNext(map: Map<String, ProductDetailCompat>) {
                val prices = map.values.filter { it.isValidPrice() }.map { toEntity(it) }
                ChannelProductCacheManager.updateChannelCache(prices)
                onResult(prices)
            }

            override fun onError(e: Throwable) = onError(e)

            override fun onCompleted() {}
        })
        GoogleIABAgent.INSTANCE.queryProductDetails(detail)
    }

    private fun toEntity(details: ProductDetailCompat): ProductPriceEntity {
        val micros = (details as? ProductDetailCompat.ProductWrapper)
            ?.productDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros
            ?: (details as? ProductDetailCompat.SkuWrapper)?.skuDetails?.priceAmountMicros
            ?: details.realAmount * 10000
        return ProductPriceEntity(
            details.productId, micros.toString(), details.price,
            details.priceCurrencyCode, details.currencySymbol
        )
    }
}
