/*
 * Wraps either a ProductDetails or a legacy SkuDetails behind one type, so callers read the same
 * price and text fields and start a purchase the same way. The abstract base holds mutable fields
 * with defaults. The base constructor runs first, so each subclass's init block then overwrites
 * those defaults from its wrapped object. Callers can check isValidPrice, then take
 * setupFlowParamsBuilder, which returns an unbuilt builder so more options can be set before
 * build().
 */
package com.dalvivex.sdk.platform.module.pay.google.compat

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

abstract class ProductDetailCompat {
    /**
     * A product without a one-time purchase offer leaves price and currency code empty, and
     * realAmount falls back to 100.
     */
    class ProductWrapper(val productDetails: ProductDetails) : ProductDetailCompat() {
        init {
            productId = productDetails.productId
            price = productDetails.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
            title = productDetails.title
            description = productDetails.description
            priceCurrencyCode =
                productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: ""
            // micros to hundredths of the currency unit
            realAmount =
                productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros?.div(10000) ?: 100L
            // strip digits, word characters and separators, leaving only the symbol
            currencySymbol = productDetails.oneTimePurchaseOfferDetails?.formattedPrice
                ?.replace("\\d".toRegex(), "")
                ?.replace("\\w".toRegex(), "")
                ?.replace(",", "")
                ?.replace(".", "") ?: ""
        }

        override fun setupFlowParamsBuilder(): BillingFlowParams.Builder = BillingFlowParams
            .newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                )
            )

        /**
         * The null check on the one-time offer is needed because realAmount and currencySymbol
         * otherwise hold fallback values.
         */
        override fun isValidPrice(): Boolean =
            (price.isNotEmpty() && priceCurrencyCode.isNotEmpty() && productDetails.oneTimePurchaseOfferDetails != null)

        override fun toString(): String = productDetails.toString()
    }

    /**
     * NOTE: This class is just for compatibility.
     */
    class SkuWrapper(val skuDetails: SkuDetails) : ProductDetailCompat() {
        init {
            productId = skuDetails.sku
            price = skuDetails.price
            title = skuDetails.title
            description = skuDetails.description
            priceCurrencyCode = skuDetails.priceCurrencyCode
            // Integer division truncates, so 1990000 micros becomes 199, and 1999999 also gives
            // 199.
            realAmount = skuDetails.priceAmountMicros / 10000
            // For a price of "$1,234.56" only "$" remains.
            currencySymbol = skuDetails.price
                .replace("\\d".toRegex(), "")
                .replace("\\w".toRegex(), "")
                .replace(",", "")
                .replace(".", "")
        }

        override fun setupFlowParamsBuilder(): BillingFlowParams.Builder = BillingFlowParams
            .newBuilder()
            .setSkuDetails(skuDetails)

        override fun isValidPrice(): Boolean =
            (price.isNotEmpty() && priceCurrencyCode.isNotEmpty())

        override fun toString(): String = skuDetails.toString()
    }

    var productId: String = ""

    var price: String = ""

    var title: String = ""

    var description: String = ""

    var priceCurrencyCode: String = ""

    /**
     * Price in hundredths of the currency unit, holding 100 until a subclass sets it.
     */
    var realAmount: Long = 100L

    var currencySymbol: String = ""

    abstract fun setupFlowParamsBuilder(): BillingFlowParams.Builder

    abstract fun isValidPrice(): Boolean
}
