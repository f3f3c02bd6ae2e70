package com.dalvivex.sdk.platform.module.pay.google.base

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.dalvivex.sdk.platform.common.OSException
import rx.Observable
import rx.subjects.ReplaySubject

/**
 * Ends one purchase at the store once it is delivered: a one-time product ([productType] "1", or
 * none, as for a purchase that no local order types) is consumed so that it can be bought again,
 * anything else is acknowledged. The purchase token comes back on [ackConsumeResponse]; a store
 * error comes as an OSException with the store's code (8: the item is no longer owned, i.e.
 * already consumed).
 */
class GoogleAcknowledge(private val productType: String?, private val purchaseToken: String?) {

    private val subject = ReplaySubject.create<String>()

    val ackConsumeResponse: Observable<String> get() = subject

    fun ackConsume(client: BillingClient) {
        val token = purchaseToken.orEmpty()
        if ((productType ?: "1") == "1") {
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build()) { result, _ ->
                answer(result, token)
            }
        } else {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()) { result ->
                answer(result, token)
            }
        }
    }

    private fun answer(result: BillingResult, token: String) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            subject.onNext(token)
            subject.onCompleted()
        } else {
            subject.onError(OSException("Consuming order failed | ${result.debugMessage}", result.responseCode))
        }
    }
}
