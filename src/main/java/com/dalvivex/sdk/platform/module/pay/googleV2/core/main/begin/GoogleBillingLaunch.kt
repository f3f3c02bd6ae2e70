/*
 * Runs one Google Play purchase launch as an Rx Observable of Purchase, and reports each stage
 * through the BusinessDataReportClient. execute subscribes to the agent's launch-billing subject
 * before it reports the start and launches the flow, so the listener is in place when the flow
 * begins. Results are handled on the io scheduler. onBillingSuccess picks the purchase whose first
 * SKU matches the order's product id, saves it with the local order record and emits it.
 * onBillingFailed reports the error, may start an order retry, and passes the error on.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.begin

import android.app.Activity
import android.text.TextUtils

import com.android.billingclient.api.Purchase
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.db.dao.GoogleOrderDao
import com.dalvivex.sdk.platform.common.db.daoImpl.GoogleOrderDaoImpl
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.constants.PayScene
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.retry.OrderRetry

import rx.Observable
import rx.Subscriber
import rx.schedulers.Schedulers

internal class GoogleBillingLaunch(val dataReportClient: BusinessDataReportClient) {

    fun execute(activity: Activity, agent: GoogleIABAgent, skuDetails: ProductDetailCompat,
                googleOrder: GoogleOrder) : Observable<Purchase> {
        // Nothing runs until the returned Observable is subscribed, and each subscription launches
        // the billing flow again.
        return Observable.create(Observable.OnSubscribe { subscriber: Subscriber<in Purchase> ->
            agent.launchBillingFlow.createSubject()
                    .observeOn(Schedulers.io())
                    .subscribe(object : NoContextSubscriber<List<Purchase>>() {

                        override fun call(purchases: List<Purchase>) {
                            onBillingSuccess(purchases, googleOrder, subscriber)
                        }

                        override fun handleOnError(throwable: Throwable) {
                            onBillingFailed(throwable, googleOrder, subscriber)
                        }
                    })

            dataReportClient.reportStarting(PayScene.LaunchBilling.name)
            agent.launchGoogleIAB(activity, skuDetails)
        })
    }

    internal fun onBillingSuccess(
            purchaseList: List<Purchase>,
            googleOrder: GoogleOrder, purchaseSubscriber: Subscriber<in Purchase>) {
        // Only the first SKU of each purchase is compared, and the first match wins; for example,
        // purchases with SKUs [a] and [b] against productId b emit the second purchase.
        for (purchase in purchaseList) {
            if (purchase.skus.isNotEmpty() && TextUtils.equals(purchase.skus[0], googleOrder.productId)) {
                dataReportClient.reportSuccess(PayScene.LaunchBilling.name,
                        "Launching billing succeed", purchase.originalJson)
                // orderId may be null, and in that case txid is stored as an empty string.
                dataReportClient.setData("txid" to (purchase.orderId ?: ""))
                update(googleOrder, purchase)
                // Only onNext is called, never onCompleted, so the subscriber sees a single value
                // and no completion from this method.
                purchaseSubscriber.onNext(purchase)
                return
            }
        }

        // An empty list, or a list with no matching purchase, ends the Observable with this error.
        val throwable = OSException("not find purchase with same productId")
        dataReportClient.reportFailure(PayScene.LaunchBilling.name,
                throwable, "Launching billing failed | ")
        purchaseSubscriber.onError(throwable)
    }

    internal fun onBillingFailed(throwable: Throwable, googleOrder: GoogleOrder, subscriber: Subscriber<in Purchase>) {
        dataReportClient.reportFailure(PayScene.LaunchBilling.name,
                throwable, "Launching billing failed | ")
        // A retry through OrderRetry starts only for OSException code 7 on orders whose
        // productType is the string "1"; the error is passed on in every case.
        if (throwable is OSException && 7 == throwable.code && googleOrder.productType == "1") {
            OrderRetry.INSTANCE.retry()
        }
        subscriber.onError(throwable)
    }

    /**
     * The order and the values built from the purchase go to acquireGoogleApart. The row is
     * replaced only when googleOrderNo is non-empty afterwards, and a null order writes nothing.
     */
    private fun update(googleOrder: GoogleOrder?, purchase: Purchase) {
        val googleOrders = GoogleOrderUtils.input(purchase)
        val dao: GoogleOrderDao = GoogleOrderDaoImpl()
        googleOrder?.let {
            GoogleOrderUtils.acquireGoogleApart(it, googleOrders)
            if (!it.googleOrderNo.isNullOrEmpty()) {
                dao.replaceOrder(it)
            }
        }
    }

}
