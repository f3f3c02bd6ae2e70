/*
 * Turns one asynchronous purchase-history query into a stream: subscribe to records, then call
 * queryPurchaseHistory. The answer is replayed to subscribers that arrive late.
 */
package com.dalvivex.sdk.platform.module.pay.google.base

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.dalvivex.sdk.platform.common.OSException
import rx.Observable
import rx.subjects.ReplaySubject

/** One query of the user's purchase history (of [skuType]) from the store, answered once on [records]. */
class GoogleQueryPurchaseHistory(private val skuType: String) {

    private val subject = ReplaySubject.create<List<PurchaseHistoryRecord>>()

    val records: Observable<List<PurchaseHistoryRecord>> get() = subject

    fun queryPurchaseHistory(client: BillingClient) {
        val params = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(GoogleQueryProductDetail.storeType(skuType))
            .build()
        client.queryPurchaseHistoryAsync(params) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // The store's list may be null; it is emitted as an empty list, so a successful
                // answer never carries null.
                subject.onNext(list.orEmpty())
                subject.onCompleted()
            } else {
                // The OSException keeps the store's response code, so callers can tell the kinds
                // of failure apart.
                subject.onError(OSException("Querying purchase history failed | ${result.debugMessage}", result.responseCode))
            }
        }
    }
}
