/*
 * Runs one Google Play purchase as a chain of Rx stages: it queries the product details for
 * productId, creates an order through OrderCreate, launches billing through GoogleBillingLaunch,
 * then finishes and verifies the order through OrderFinish. The first stage copies the price,
 * title, description and currency into the client, and the order stage receives this client. The
 * chain moves between IO and the main thread, and the single subscriber from the adapter receives
 * either the finished order number or the first error. Each method first checks the static m__m
 * director and, when it reports a redirect for that method's index, hands the call and its
 * arguments to invocationDispatch instead of running its own body.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main

import android.app.Activity
import android.text.TextUtils

import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.db.dao.GoogleOrderDao
import com.dalvivex.sdk.platform.common.db.daoImpl.GoogleOrderDaoImpl
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.constants.PayScene
import com.dalvivex.sdk.platform.constants.Scene
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryProductDetail
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.googleV2.AbstractExtendPayClient
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.begin.GoogleBillingLaunch
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.begin.OrderCreate
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.OrderFinish

import com.landaRen.support.http.APIException

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Google Play pay client: queries the product details, creates the order,
 * launches the billing flow and finishes the order.
 */
class ExtendGooglePayClient(builder: AbstractExtendPayClient.Builder) : AbstractExtendPayClient(builder) {

    /**
     * Builds the subscriber that startPayFlow attaches to the end of the chain, so pay results and
     * errors reach the caller through it.
     */
    @JvmField
    var adapter: ExtendGooglePayClientAdapter;
    /**
     * Starts empty and is only read or written through getPriceTier and setPriceTier.
     */
    @JvmField
    var priceTier: String;

    init {
        adapter = ExtendGooglePayClientAdapter(this)
        priceTier = ""
        // This value goes into GoogleQueryProductDetail together with productId when details are
        // queried.
        productType = "1"
    }

    override fun startPayFlow(activity: Activity, payModel: PayModel) {
        var runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(2, this, activity, payModel)
            return
        }
        val payAgent = GoogleIABAgent.INSTANCE
        var googleOrder = GoogleOrder()
        val subscriber = adapter.getPayResultSubscriber(activity)
        // Set in the first flatMap and read in the second one; the stages run in order, so the
        // billing launch always sees the details found for this product.
        var skuDetails: ProductDetailCompat? = null

        querySkuDetail(payAgent)
            .flatMap {
                skuDetails = it
                OrderCreate(createOrderComponent, this, payModel, dataReportClient)
                    .execute(activity, payModel)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                googleOrder = it
                GoogleBillingLaunch(dataReportClient)
                    .execute(activity, payAgent, skuDetails!!, googleOrder)
            }
            .observeOn(Schedulers.io())
            .flatMap {
                finishOrder(payAgent, googleOrder)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(subscriber)

    }

    /**
     * Returns 2 unless the call is redirected.
     */
    override fun getTrackPayType(): Int {
        var runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            return runtimeDirector.invocationDispatch(3, this, *ArrayHelper.EMPTY) as Int
        }
        return 2
    }

    private fun querySkuDetail(agent: GoogleIABAgent): Observable<ProductDetailCompat> {
        var runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            return runtimeDirector.invocationDispatch(4, this, agent) as Observable<ProductDetailCompat>
        }
        // The query runs again for each subscription, and the result is pushed into that
        // subscriber through getSkuDetailSubscriber.
        val observable = Observable.create<ProductDetailCompat> { subscriber ->
            agent.queryProductDetails(GoogleQueryProductDetail(productId, productType).apply {
                // Runs inside apply, so the result subscriber is attached before
                // queryProductDetails receives the request and before the start is reported.
                skuWithSkuDetails.subscribe(getSkuDetailSubscriber(subscriber))
                dataReportClient.reportStarting(PayScene.PayQuerySkuDetails.name)
            })
        }
        return observable
    }

    private fun getSkuDetailSubscriber(subscriber: Subscriber<in ProductDetailCompat>): NoContextSubscriber<Map<String, ProductDetailCompat>> {
        var runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            return runtimeDirector.invocationDispatch(
                5,
                this,
                subscriber
            ) as NoContextSubscriber<Map<String, ProductDetailCompat>>
        }
        // Turns the map of details returned by the query into a single value or a single error for
        // the outer subscriber.
        return object : NoContextSubscriber<Map<String, ProductDetailCompat>>() {
            override fun call(map: Map<String, ProductDetailCompat>) {
                // Takes the first entry whose key equals productId. For example, with the map
                // {"a": x, "b": y} and productId "b", y is emitted. An empty map, or a map without
                // that key, falls through to the error below.
                for (i in map) {
                    if (TextUtils.equals(i.key, productId)) {
                        // Fills the client's amount and product fields before onNext, so the order
                        // stage, which gets this client, already sees them.
                        fixProductInfo(i.value)
                        addBaseReportData()
                        dataReportClient.reportSuccess(PayScene.PayQuerySkuDetails.name, "Querying skuDetails succeed", i.value.toString())
                        subscriber.onNext(i.value)
                        return
                    }
                }

                var exception: Throwable =
                        OSException(OSTools.getString("cant_query_product_Info"))
                dataReportClient.reportFailure(PayScene.PayQuerySkuDetails.name, exception, "Querying skuDetails failed | not find  product with the same productId")
                subscriber.onError(exception)
            }

            override fun onError(throwable: Throwable) {
                // Runs the base handling first, then reports the failure and forwards the same
                // throwable so the pay chain ends with it.
                super.onError(throwable)
                dataReportClient.reportFailure(PayScene.PayQuerySkuDetails.name, throwable, "Querying skuDetails failed |")
                subscriber.onError(throwable)
            }
        }
    }

    private fun fixProductInfo(details: ProductDetailCompat) {
        var runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            runtimeDirector.invocationDispatch(6, this, details)
        } else {
            // The amount comes from GoogleOrderUtils.getRealAmount, converted with toInt.
            amount = GoogleOrderUtils.getRealAmount(details).toInt()
            productName = details.title
            productDesc = details.description
            currency = details.priceCurrencyCode
        }
    }

    private fun finishOrder(agent: GoogleIABAgent, googleOrder: GoogleOrder): Observable<String> {
        val runtimeDirector = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(7)) {
            runtimeDirector.invocationDispatch(7, this, agent, googleOrder) as Observable<String>
        } else Observable.create<String> { subscriber ->
            OrderFinish(
                dataReportClient, Scene.Pay, verifyReceiptComponent, firstPaymentComponent
            ).selectFinish(agent, googleOrder, false).observeOn(Schedulers.io()).subscribe(object: NoContextSubscriber<Boolean>() {
                override fun call(result: Boolean) {
                    // On a true result the local record is removed first, and then the order
                    // number is emitted as the chain's result.
                    if (result) {
                        update(googleOrder)
                        subscriber.onNext(googleOrder.orderNo)
                    } else subscriber.onError(OSException(OSTools.getString("finish order fail")))
                }

                // Any other error leaves the local order record in place and is only forwarded.
                override fun handleOnError(e: Throwable?) {
                    // A specific risk rejection means the order is dropped locally as well
                    if (e is APIException && e.isSpecificRisk) update(googleOrder)
                    subscriber.onError(e)
                }
            })

        }
    }

    /**
     * Deletes the stored order through a new GoogleOrderDaoImpl, keyed by the order's productId; a
     * null order does nothing.
     */
    fun update(googleOrder: GoogleOrder?) {
        var runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(8)) {
            runtimeDirector.invocationDispatch(8, this, googleOrder)
        } else {
            val dao: GoogleOrderDao = GoogleOrderDaoImpl()
            if (googleOrder != null) {
                dao.deleteOrderByProductId(googleOrder.productId)
            }
        }
    }

    /**
     * Returns the dispatched value when redirected, otherwise the priceTier field.
     */
    fun getPriceTier(): String {
        var runtimeDirector: RuntimeDirector? = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(
                0,
                this, *ArrayHelper.EMPTY
            ) as String
        } else priceTier
    }

    /**
     * When redirected, the field is left unchanged by this method.
     */
    fun setPriceTier(priceTier: String) {
        var runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, this, priceTier)
        } else {
            this.priceTier = priceTier
        }
    }

    companion object {
        /**
         * Shared by all instances; while it is null, every method runs its own body.
         */
        @JvmField
        var m__m: RuntimeDirector? = null
    }

}
