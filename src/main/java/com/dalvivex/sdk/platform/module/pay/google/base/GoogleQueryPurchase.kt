/*
 * Wraps one asynchronous purchases query as a stream: subscribe to purchases, then call
 * queryPurchases with a billing client, and the store's callback delivers the outcome.
 */
package com.dalvivex.sdk.platform.module.pay.google.base

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.dalvivex.sdk.platform.common.OSException
import rx.Observable
import rx.subjects.ReplaySubject

/** One query of the purchases the store holds for the user (of [skuType]), answered once on [purchases]. */
class GoogleQueryPurchase(private val skuType: String) {

    /**
     * A replay subject, so a subscriber that arrives after the answer still gets the list and
     * completion, or the error.
     */
    private val subject = ReplaySubject.create<List<Purchase>>()

    val purchases: Observable<List<Purchase>> get() = subject

    fun queryPurchases(client: BillingClient) {
        // skuType goes through storeType: "1" or the store's in-app type asks for in-app
        // purchases, and any other value asks for subscriptions.
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(GoogleQueryProductDetail.storeType(skuType))
            .build()
        client.queryPurchasesAsync(params) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                subject.onNext(list)
                subject.onCompleted()
            } else {
                subject.onError(OSException("Querying purchases failed | ${result.debugMessage}", result.responseCode))
            }
        }
    }
}
