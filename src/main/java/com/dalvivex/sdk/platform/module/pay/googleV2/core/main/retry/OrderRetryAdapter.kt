/*
 * Retries Google Play orders that were left unfinished. It collects the purchases Google reports
 * through an offline query and the orders cached in the local database, then merges them into one
 * list. It runs an OrderFinish on each order and reports the start and the result of every retry.
 * Control flows from finishOrder through queryOrders (fetchGooglePurchasesOffline and
 * loadCachedOrders, zipped, then transformPurchase and mergeAllGoogleOrder) to
 * finishUncompletedOrder, and finally to endRetry once the last retry has ended. A single
 * CompositeSubscription per run holds every subscription, and endRetry clears it; any method can
 * be redirected through m__m.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.retry

import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.landaRen.support.utils.LogUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.db.dao.GoogleOrderDao
import com.dalvivex.sdk.platform.common.db.daoImpl.GoogleOrderDaoImpl
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.PayRetryScene
import com.dalvivex.sdk.platform.constants.Scene
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryPurchase
import com.dalvivex.sdk.platform.module.pay.googleV2.AbstractExtendPayClient
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.OrderFinish
import rx.Observable
import rx.Subscriber
import rx.functions.Func1
import rx.functions.Func2
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps no state between runs; each finishOrder call builds its own subscriptions, counters and
 * lists.
 */
internal class OrderRetryAdapter() {

    companion object {
        // hot-fix redirect hook
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * Every method first checks m__m with its own index (0 to 9 across the class). When isRedirect
     * is true, the arguments go to invocationDispatch and the body is skipped.
     */
    fun finishOrder() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY)
        } else {
            // Only in-app purchases are queried from here. Cached subscription-type rows are still
            // loaded, because loadCachedOrders also reads product type "0" for INAPP.
            finishOrder(BillingClient.SkuType.INAPP)
        }
    }

    /**
     * Produces one merged list of orders to retry. Google's purchases come first, followed by
     * cached orders that none of them matched.
     */
    private fun queryOrders(
        skuType: String,
        compositeSubscription: CompositeSubscription,
        retryAgent: GoogleIABAgent
    ): Observable<List<GoogleOrder>> {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            return runtimeDirector.invocationDispatch(
                1,
                this,
                skuType, compositeSubscription, retryAgent
            ) as Observable<List<GoogleOrder>>
        } else {
            // zip emits only after both sources have emitted one list. A failed offline query
            // becomes an empty list, so the cached orders are still retried when Google cannot be
            // reached.
            return Observable.zip(fetchGooglePurchasesOffline(
                skuType, compositeSubscription, retryAgent
            ).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .onErrorReturn(object : Func1<Throwable, List<Purchase>> {
                    override fun call(throwable: Throwable?): List<Purchase> {
                        return emptyList<Purchase>()
                    }
                }), loadCachedOrders(skuType).observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io()),
                object : Func2<List<Purchase>, List<GoogleOrder>?, List<GoogleOrder>> {
                    override fun call(
                        purchaseList: List<Purchase>,
                        cacheOrders: List<GoogleOrder>?
                    ): List<GoogleOrder> {
                        LogUtils.d("google cached order list $cacheOrders")
                        LogUtils.d("purchaseList: $purchaseList")
                        // Purchases are converted first so both sides of the merge share the
                        // GoogleOrder shape and can be matched on orderNo, googleOrderNo and
                        // purchaseToken.
                        val googleOrdersFromPurchase = transformPurchase(purchaseList)
                        LogUtils.d("google transform purchase list $googleOrdersFromPurchase")
                        return mergeAllGoogleOrder(
                            googleOrdersFromPurchase,
                            cacheOrders
                        )
                    }
                })
        }
    }

    /**
     * Maps each Purchase through GoogleOrderUtils.input, keeping the list order; an empty list
     * gives an empty list.
     */
    private fun transformPurchase(purchaseList: List<Purchase>): List<GoogleOrder> {
        val runtimeDirector = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(2, this, purchaseList) as List<GoogleOrder>
        } else {
            val googleOrders = mutableListOf<GoogleOrder>()
            purchaseList.forEach { purchase ->
                googleOrders.add(GoogleOrderUtils.input(purchase))
            }
            googleOrders
        }
    }

    /**
     * Starts one retry run for the given SKU type. The run ends asynchronously, so this returns
     * before any order is finished.
     */
    private fun finishOrder(skuType: String) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(3, this, skuType)
        } else {
            // This one CompositeSubscription is shared by the query, the offline purchase stream
            // and every per-order retry, so clearing it in endRetry stops all of them together.
            val compositeSubscription = CompositeSubscription()
            val retryAgent = GoogleIABAgent.INSTANCE
            // Receiving on the io scheduler means finishUncompletedOrder and every retry it starts
            // begin off the caller's thread.
            compositeSubscription.add(queryOrders(skuType, compositeSubscription, retryAgent).observeOn(Schedulers.io())
                .subscribe(object : NoContextSubscriber<List<GoogleOrder>>() {
                    override fun call(orders: List<GoogleOrder>) {
                        LogUtils.d(" all google merged order list $orders")
                        finishUncompletedOrder(orders, compositeSubscription, retryAgent)
                    }
                }))
        }
    }

    /**
     * Reads cached orders by product type. The INAPP branch reads types "1" and "0" in parallel;
     * any other skuType reads only type "2". A failed read in any branch yields an empty list
     * instead of an error.
     */
    private fun loadCachedOrders(skuType: String): Observable<List<GoogleOrder>> {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            return runtimeDirector.invocationDispatch(4, this, skuType) as Observable<List<GoogleOrder>>
        } else {

            val orderDao: GoogleOrderDao = GoogleOrderDaoImpl()

            if (TextUtils.equals(BillingClient.SkuType.INAPP, skuType)) {

                // Each database read gets its own new thread. zip waits for both reads and emits a
                // single list.
                return Observable.zip(
                    Observable
                        .create(object : Observable.OnSubscribe<List<GoogleOrder>> {
                            override fun call(subscriber: Subscriber<in List<GoogleOrder>>) {
                                subscriber.onNext(
                                    orderDao.getAllOrderByProductType("1")
                                )
                            }
                        }).subscribeOn(Schedulers.newThread())
                        .onErrorReturn(object : Func1<Throwable?, List<GoogleOrder>> {
                            override fun call(throwable: Throwable?): List<GoogleOrder> {
                                return emptyList()
                            }
                        }),
                    Observable
                        .create(object : Observable.OnSubscribe<List<GoogleOrder>> {
                            override fun call(subscriber: Subscriber<in List<GoogleOrder>>) {
                                subscriber.onNext(
                                    orderDao.getAllOrderByProductType("0")
                                )
                            }
                        }).subscribeOn(Schedulers.newThread())
                        .onErrorReturn(object : Func1<Throwable?, List<GoogleOrder>> {
                            override fun call(throwable: Throwable?): List<GoogleOrder> {
                                return emptyList()
                            }
                        }),
                    object : Func2<List<GoogleOrder>?, List<GoogleOrder>?, List<GoogleOrder>> {
                        override fun call(
                            inAppOrders: List<GoogleOrder>?,
                            subOrders: List<GoogleOrder>?
                        ): List<GoogleOrder> {
                            // In-app orders are placed before subscription orders; a null result
                            // from either read is skipped, not treated as an error.
                            val list = mutableListOf<GoogleOrder>()
                            if (inAppOrders != null) {
                                list.addAll(inAppOrders)
                            }
                            if (subOrders != null) {
                                list.addAll(subOrders)
                            }
                            return list
                        }
                    })
            } else {
                // Unlike the INAPP branch, this single read runs on the io scheduler and needs no
                // zip.
                return Observable.create(object : Observable.OnSubscribe<List<GoogleOrder>> {
                    override fun call(subscriber: Subscriber<in List<GoogleOrder>>) {
                        subscriber.onNext(orderDao.getAllOrderByProductType("2"))
                    }
                }).subscribeOn(Schedulers.io())
                    .onErrorReturn(object : Func1<Throwable?, List<GoogleOrder>> {
                        override fun call(throwable: Throwable?): List<GoogleOrder> {
                            return emptyList()
                        }
                    })
            }

        }
    }

    /**
     * Starts one OrderFinish per order, all at once. Each retry reports to
     * BusinessDataReportClient and the matching silentPayCallback. The shared lists and counter
     * let the last retry to end do the cleanup.
     */
    private fun finishUncompletedOrder(
        orders: List<GoogleOrder>,
        compositeSubscription: CompositeSubscription,
        retryAgent: GoogleIABAgent
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            runtimeDirector.invocationDispatch(5, this, orders, compositeSubscription, retryAgent)
        } else {
            // productIds of successfully retried orders, removed from the cache once all retries end
            val deletedProductIdList = mutableListOf<String>()
            // retries end in any order: the one that ends last, counted here, cleans up
            val endedRetries = AtomicInteger()

            // Kept so endRetry can destroy every OrderFinish that was created, whichever retry
            // ends last.
            val googleOrderFinishList = mutableListOf<OrderFinish>()


            // With an empty list, no retry starts and endRetry is never reached.
            for (index in orders.indices) {
                val order = orders[index]


                // Each order gets its own report client, so its start, success and failure reports
                // all carry that order's data.
                val businessDataReportClient = BusinessDataReportClient()
                businessDataReportClient.setData(
                    "productId" to (order.productId ?: ""),
                    "productType" to (order.productType ?: ""),
                    "luckyCatId" to (order.orderNo ?: ""),
                    "txid" to (order.googleOrderNo ?: ""),
                    "scene" to (PayRetryScene.PayRetryStart.name),
                    "region" to SdkConfig.getInstance().gameConfig.region,
                    "uid" to SdkConfig.getInstance().gameConfig.roleId,
                    "game" to SdkConfig.getInstance().gameConfig.gameKey
                )
                businessDataReportClient.reportStarting(
                    PayRetryScene.PayRetryStart.name,
                    "pay retry start"
                )
                // Cloud-game orders are verified with the "cloudGame" builder's components; all
                // other orders use "defaultGame".
                val googleOrderFinish = if (GoogleOrderUtils.isCloudGameOrder(order)) {
                    val builder = AbstractExtendPayClient.getBuilder("cloudGame");
                    // This return leaves finishUncompletedOrder entirely. Orders later in the list
                    // are not started, while those already subscribed keep running.
                    if (builder == null) {
                        return
                    }
                    OrderFinish(
                        businessDataReportClient,
                        Scene.PayRetry,
                        builder.verifyReceiptComponent,
                        builder.firstPaymentComponent
                    )
                } else {
                    val builder = AbstractExtendPayClient.getBuilder("defaultGame");
                    if (builder == null) {
                        return
                    }
                    OrderFinish(
                        businessDataReportClient,
                        Scene.PayRetry,
                        builder.verifyReceiptComponent,
                        builder.firstPaymentComponent
                    )
                }
                // Added before subscribing, so the instance is in the list by the time any retry
                // can end and trigger cleanup.
                googleOrderFinishList.add(googleOrderFinish)
                compositeSubscription.add(googleOrderFinish.selectFinish(
                    retryAgent,
                    order,
                    true
                )
                    .take(1) // a retry's one result ends it; the finish steps themselves never complete
                    .observeOn(Schedulers.io())
                    .subscribe(object : NoContextSubscriber<Boolean>() {
                        // A true result is treated as success, and false as a failure without a
                        // throwable. Either way the retry then completes through take(1), and
                        // onCompleted runs next.
                        override fun call(t: Boolean) {
                            LogUtils.w("$order finish $t")

                            val scene = PayRetryScene.PayRetryEnd.name
                            if (t) {
                                businessDataReportClient.reportSuccess(
                                    scene,
                                    "Retrying order succeed",
                                    t.toString(),
                                    order.toString()
                                )
                                // Only the productId is kept, and endRetry deletes cached rows by
                                // it once all retries have ended, not right away.
                                deletedProductIdList.add(order.productId)
                                if (GoogleOrderUtils.isCloudGameOrder(order)) {
                                    AbstractExtendPayClient.getBuilder("cloudGame")
                                        ?.silentPayCallback
                                        ?.onSuccess(order.toString())
                                } else {
                                    AbstractExtendPayClient.getBuilder("defaultGame")
                                        ?.silentPayCallback
                                        ?.onSuccess(order.toString())
                                }
                            } else {
                                // A failed retry leaves its cached order in place, so a later run
                                // tries it again.
                                businessDataReportClient.reportFailure(
                                    scene,
                                    null,
                                    "Retrying order failed",
                                    order.toString()
                                )

                                // The code -999 and the empty second argument are passed unchanged
                                // to onFailed for every failure, both here and in handleOnError.
                                if (GoogleOrderUtils.isCloudGameOrder(order)) {
                                    AbstractExtendPayClient.getBuilder("cloudGame")
                                        ?.silentPayCallback
                                        ?.onFailed(
                                            -999,
                                            "",
                                            "Retrying order failed"
                                        )
                                } else {
                                    AbstractExtendPayClient.getBuilder("defaultGame")
                                        ?.silentPayCallback
                                        ?.onFailed(
                                            -999,
                                            "",
                                            "Retrying order failed"
                                        )
                                }
                            }
                        }

                        // An error counts as an end too, so it calls endRetry just as onCompleted
                        // does. Without this, the counter could not reach the last index.
                        override fun handleOnError(throwable: Throwable) {
                            businessDataReportClient.reportFailure(
                                PayRetryScene.PayRetryEnd.name,
                                throwable,
                                "Retrying order failed",
                                order.toString()
                            )
                            if (GoogleOrderUtils.isCloudGameOrder(order)) {
                                AbstractExtendPayClient.getBuilder("cloudGame")
                                    ?.silentPayCallback
                                    ?.onFailed(
                                        -999,
                                        "",
                                        "Retrying order failed"
                                    )
                            } else {
                                AbstractExtendPayClient.getBuilder("defaultGame")
                                    ?.silentPayCallback
                                    ?.onFailed(
                                        -999,
                                        "",
                                        "Retrying order failed"
                                    )
                            }
                            // getAndIncrement hands each ending retry a distinct count (0, 1, 2
                            // and so on), whatever thread it ends on and in whatever order.
                            endRetry(
                                endedRetries.getAndIncrement(),
                                orders,
                                googleOrderFinishList,
                                compositeSubscription,
                                deletedProductIdList
                            )
                        }

                        // Because of take(1), this runs right after the single result, so each
                        // retry that produced a result reaches endRetry here exactly once.
                        override fun onCompleted() {
                            super.onCompleted()
                            endRetry(
                                endedRetries.getAndIncrement(),
                                orders,
                                googleOrderFinishList,
                                compositeSubscription,
                                deletedProductIdList
                            )
                        }
                    })
                )

            }

        }

    }

    /**
     * Works out from the end count whether this is the last retry of the run; only that call
     * releases resources and deletes the succeeded orders.
     */
    private fun endRetry(
        index: Int,
        orders: List<GoogleOrder>,
        googleOrderFinishList: MutableList<OrderFinish>,
        compositeSubscription: CompositeSubscription,
        succeedOrderpIdList:MutableList<String>
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            runtimeDirector.invocationDispatch(
                6,
                this,
                index,
                orders,
                googleOrderFinishList,
                compositeSubscription,
                succeedOrderpIdList
            )
        } else {
            val orderDao: GoogleOrderDao = GoogleOrderDaoImpl()
            // index is an end count, not a position in orders. For example, with three orders
            // ending in the order B, C, A, A receives 2, which equals 3 - 1, so A cleans up even
            // though it is first in the list.
            if (index == orders.size - 1) {
                // clear unsubscribes everything in the run, including the purchase query and the
                // order query.
                compositeSubscription.clear()

                // Destroyed only after clear, so no retry is still receiving events from an
                // OrderFinish that is being torn down.
                googleOrderFinishList.forEach { item ->
                    item.destroy()
                }

                // A productId can appear more than once if several orders for it succeeded; each
                // occurrence leads to another delete call.
                succeedOrderpIdList.forEach { id ->
                    orderDao.deleteOrderByProductId(id)
                }
            }
        }
    }

    /**
     * Wraps the agent's callback-style query in an Observable. Each subscriber starts its own
     * GoogleQueryPurchase and triggers a new offline query.
     */
    private fun fetchGooglePurchasesOffline(
        skuType: String,
        compositeSubscription: CompositeSubscription,
        retryAgent: GoogleIABAgent
    ): Observable<List<Purchase>> {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(7)) {
            return runtimeDirector.invocationDispatch(7, this, skuType, compositeSubscription, retryAgent) as Observable<List<Purchase>>
        } else {
            return Observable.create(object : Observable.OnSubscribe<List<Purchase>> {
                override fun call(subscriber: Subscriber<in List<Purchase>>) {
                    val googleQueryPurchase = GoogleQueryPurchase(skuType)
                    // The purchases stream is subscribed on io. Its list, or its error, is
                    // forwarded to the outer subscriber, and queryOrders turns an error into an
                    // empty list.
                    val subscription = googleQueryPurchase.purchases.subscribeOn(Schedulers.io())
                        .subscribe(object : NoContextSubscriber<List<Purchase>?>() {
                            override fun call(purchases: List<Purchase>?) {
                                subscriber.onNext(purchases)
                            }

                            override fun handleOnError(throwable: Throwable?) {
                                subscriber.onError(throwable)
                            }
                        })
                    // Registered in the run's CompositeSubscription, so endRetry's clear also ends
                    // this inner stream.
                    compositeSubscription.add(subscription)
                    // Only starts the query; the result arrives through
                    // googleQueryPurchase.purchases, subscribed just above.
                    retryAgent.queryPurchasesOffline(googleQueryPurchase)
                }
            })
        }
    }

    /**
     * Passes a purchase-derived order (target) and its matching cached order (origin) to
     * GoogleOrderUtils.acquire.
     */
    private fun updateOrder(target: GoogleOrder, origin: GoogleOrder) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(8)) {
            runtimeDirector.invocationDispatch(8, this, target, origin)
        } else {
            GoogleOrderUtils.acquire(target, origin)
        }
    }

    /**
     * Merges purchases with the cache. A purchase order that matches a cached order is updated
     * from it and replaces it; cached orders with no match are appended. With a null cache, the
     * purchase list is returned as is.
     */
    private fun mergeAllGoogleOrder(
        mergedGooglePurchase: List<GoogleOrder>,
        cacheOrders: List<GoogleOrder>?
    ): List<GoogleOrder> {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(9)) {
            return runtimeDirector.invocationDispatch(9, this, mergedGooglePurchase, cacheOrders) as List<GoogleOrder>
        } else {
            val combined = mutableListOf<GoogleOrder>()
            var googleOrders = mergedGooglePurchase
            googleOrders.forEach {
                // An empty orderNo on the purchase side never matches. The same guard on
                // googleOrderNo and purchaseToken below stops two blank values from counting as
                // equal.
                val hasOrderNo = !TextUtils.isEmpty(it.orderNo)
                if (cacheOrders != null) {
                    // The running label lets return@running stop scanning the cache after the
                    // first match, so each purchase takes at most one cached order.
                    run running@{
                        cacheOrders.forEach { cacheOrder ->
                            if (hasOrderNo && TextUtils.equals(cacheOrder.orderNo, it.orderNo)
                                || !TextUtils.isEmpty(it.googleOrderNo) && TextUtils.equals(
                                    cacheOrder.googleOrderNo,
                                    it.googleOrderNo
                                )
                                || !TextUtils.isEmpty(it.purchaseToken) && TextUtils.equals(
                                    cacheOrder.purchaseToken,
                                    it.purchaseToken
                                )
                            ) {
                                // The purchase order is the one kept in the result; the cached
                                // order is only read from and then marked as used.
                                updateOrder(it, cacheOrder)
                                combined.add(cacheOrder)
                                return@running
                            }
                        }
                    }
                }
            }

            if (cacheOrders != null) {
                // Cached orders are dropped if contains finds them in combined. For example, with
                // purchases [P(token A)] and cache [C1(token A), C2(orderNo X)], P is updated from
                // C1 and the result is [P, C2].
                googleOrders = googleOrders + cacheOrders.filter { !combined.contains(it) }
            }

            return googleOrders
        }
    }

}
