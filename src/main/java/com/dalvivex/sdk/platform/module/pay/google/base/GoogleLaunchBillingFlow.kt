package com.dalvivex.sdk.platform.module.pay.google.base

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Launches the store's purchase screen and hears how it ends. Each purchase first takes a fresh
 * result stream with [createSubject]; the outcome of the flow goes to the latest one: the
 * purchases, or an OSException with the store's code ("user canceled" is code 1, an item already
 * owned is code 7).
 */
class GoogleLaunchBillingFlow : PurchasesUpdatedListener {

    @Volatile
    private var subject: PublishSubject<List<Purchase>>? = null

    fun createSubject(): Observable<List<Purchase>> {
        val created = PublishSubject.create<List<Purchase>>()
        subject = created
        return created
    }

    fun launchGoogleIAB(activity: Activity, client: BillingClient, productDetailCompat: ProductDetailCompat) {
        val result = client.launchBillingFlow(activity, productDetailCompat.setupFlowParamsBuilder().build())
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            onPurchasesUpdated(result, null)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val target = subject ?: return
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                target.onNext(purchases.orEmpty())
                target.onCompleted()
            }
            BillingClient.BillingResponseCode.USER_CANCELED ->
                target.onError(OSException("Launching billing failed | user canceled", billingResult.responseCode))
            else ->
                target.onError(OSException("Launching billing failed | ${billingResult.debugMessage}", billingResult.responseCode))
        }
    }
}
