package com.dalvivex.sdk.platform.module.pay.google.base

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import rx.Observable
import rx.subjects.ReplaySubject

/**
 * One product-details query. [productIds] are asked for as in-app products when [productType] is
 * "1" (the SDK's code for one-time products), as subscriptions otherwise. The answer, keyed by
 * product id, arrives once on [skuWithSkuDetails]; ids the store does not know are left out.
 */
class GoogleQueryProductDetail(
    private val productIds: List<String>,
    private val productType: String
) {

    constructor(productId: String?, productType: String?) : this(listOfNotNull(productId), productType ?: "1")

    private val subject = ReplaySubject.create<Map<String, ProductDetailCompat>>()

    val skuWithSkuDetails: Observable<Map<String, ProductDetailCompat>> get() = subject

    fun queryProductDetails(client: BillingClient) {
        val storeType = storeType(productType)
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productIds.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(storeType).build()
            })
            .build()
        client.queryProductDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                subject.onNext(details.associate { it.productId to ProductDetailCompat.ProductWrapper(it) })
                subject.onCompleted()
            } else {
                subject.onError(OSException("Querying product details failed | ${result.debugMessage}", result.responseCode))
            }
        }
    }

    companion object {
        /** The store's product type for the SDK's product type code. */
        fun storeType(productType: String?): String =
            if (productType == "1" || productType == BillingClient.ProductType.INAPP) BillingClient.ProductType.INAPP
            else BillingClient.ProductType.SUBS
    }
}
