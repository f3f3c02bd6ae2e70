/*
 * Resends a Google Play purchase to the backend as a "first payment" and checks the reply. execute
 * first loads the product details for the order, then builds a signed parameter map from account,
 * game config and product data. It hands that map to the external component and compares the
 * returned entity with the order. The component replies through onSuccess/onError, which forward
 * to the subscriber saved when firstPayment is subscribed. Specific-risk API errors go to riskFlow
 * and become true; other failures are reported and re-emitted as errors.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.impl

import android.text.TextUtils
import com.landaRen.support.http.APIException
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.info.SDKInfo
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.utils.AccountUtils
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.PayPlat
import com.dalvivex.sdk.platform.constants.PayRetryScene
import com.dalvivex.sdk.platform.constants.Scene
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.FirstPaymentEntity
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryProductDetail
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.googleV2.core.IFirstPaymentComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.base.AbstractRiskFlow
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class OrderFirstPayment(
    val externalFirstPayment: IFirstPaymentComponent,
    val dataReportClient: BusinessDataReportClient,
    val sceneContext: Scene,
    val riskFlow: AbstractRiskFlow
) : IFirstPaymentComponent.ICallback {

    /**
     * Assigned inside firstPayment's OnSubscribe, and the callbacks dereference it. A callback
     * arriving before that subscription throws UninitializedPropertyAccessException. A later
     * subscription replaces it, so only the latest subscriber receives results.
     */
    private lateinit var firstPaymentSubscriber: Subscriber<in FirstPaymentEntity>

    /**
     * Assigned in execute once product details arrive, and it is the same instance as execute's
     * params map. Reading it before then throws.
     */
    lateinit var firstPaymentParams: Map<String, Any?>

    private lateinit var googleOrder: GoogleOrder

    /**
     * On this path the entity then goes to onFirstPaymentSuccess through execute's second flatMap.
     */
    override fun onSuccess(entity: FirstPaymentEntity) {
        firstPaymentSubscriber.onNext(entity)
    }

    override fun onError(t: Throwable) {
        firstPaymentSubscriber.onError(t)
    }

    /**
     * Emits true on a matching reply or a specific-risk error, false on a mismatched reply, and an
     * error otherwise. params is filled in the first flatMap and read by both the success and
     * error handlers of the second. That second flatMap uses the three-function form, with null
     * for the completion mapper.
     */
    fun execute(order: GoogleOrder, agent: GoogleIABAgent): Observable<Boolean> {
        val params = HashMap<String, Any?>()
        return querySkuDetail(order, agent)
            .flatMap { compat: ProductDetailCompat ->
                params.putAll(getFirstPaymentParams(compat, order))
                firstPaymentParams = params
                googleOrder = order
                firstPayment(params, order)
            }.observeOn(Schedulers.io())
            .flatMap({ entity: FirstPaymentEntity ->
                onFirstPaymentSuccess(params, entity, order)
            }, { e: Throwable ->
                if (e is APIException && e.isSpecificRisk) {
                    // The risk case is swallowed, so the caller sees a normal true result instead
                    // of a failure.
                    riskFlow.updateRisk(e)
                    dataReportClient.reportFailure(
                        PayRetryScene.Reissue.name,
                        e,
                        "Reissuing order risky | ",
                        params.toString()
                    )
                    return@flatMap Observable.just(true)
                }
                dataReportClient.reportFailure(
                    PayRetryScene.Reissue.name,
                    e,
                    "Reissuing order failed | ",
                    params.toString()
                )

                // This also covers upstream failures such as a missing product detail or an order
                // that fails the reissue check.
                return@flatMap Observable.error<Boolean>(e)
            }, null)
    }

    private fun querySkuDetail(
        order: GoogleOrder,
        agent: GoogleIABAgent
    ): Observable<ProductDetailCompat> {
        // The result subscriber is attached to skuWithSkuDetails and the start is reported before
        // agent.queryProductDetails runs. Only then is the query triggered.
        return Observable.create(Observable.OnSubscribe { subscriber: Subscriber<in ProductDetailCompat> ->
            val querySkuScene = PayRetryScene.PayRetryQuerySkuDetails.name
            val detail = GoogleQueryProductDetail(order.productId, order.productType)
            detail.skuWithSkuDetails
                .observeOn(Schedulers.io())
                .subscribe(object :
                    NoContextSubscriber<Map<String, ProductDetailCompat>>() {
                    override fun call(skuMap: Map<String, ProductDetailCompat>) {
                        onQuerySkuDetailSuccess(
                            skuMap,
                            order,
                            querySkuScene,
                            subscriber
                        )
                    }

                    override fun handleOnError(throwable: Throwable) {
                        dataReportClient.reportFailure(
                            querySkuScene,
                            throwable,
                            "",
                            order.productId
                        )
                        subscriber.onError(throwable)
                    }
                })
            dataReportClient.reportStarting(
                querySkuScene,
                "Querying skuDetails start"
            )
            agent.queryProductDetails(detail)
        })
    }

    /**
     * Emits only the entry whose key equals order.productId, stopping at the first match. For
     * example, keys {"a","b"} with productId "b" emit the value under "b". No match, including an
     * empty map, emits an OSException instead.
     */
    fun onQuerySkuDetailSuccess(
        skuMap: Map<String, ProductDetailCompat>,
        order: GoogleOrder,
        reportScene: String,
        subscriber: Subscriber<in ProductDetailCompat>
    ) {
        for ((key, value) in skuMap) {
            if (TextUtils.equals(key, order.productId)) {
                dataReportClient.reportSuccess(
                    reportScene,
                    "Querying skuDetails succeed",
                    value.toString(),
                    order.productId
                )
                subscriber.onNext(value)
                return
            }
        }
        val e: Throwable = OSException("Querying skuDetails failed | not find skuDetail with same productId")
        dataReportClient.reportFailure(reportScene, e, "", order.productId)
        subscriber.onError(e)
    }

    private fun firstPayment(
        params: HashMap<String, Any?>,
        order: GoogleOrder
    ): Observable<FirstPaymentEntity> {
        val reissueScene: String = PayRetryScene.Reissue.name
        // Rejects the order before anything is subscribed, and the error reaches execute's error
        // handler.
        if (!GoogleOrderUtils.isEnoughToReissue(order)) {
            val e: Throwable = OSException("Reissuing order failed | parameter not enough")
            dataReportClient.reportFailure(reissueScene, e)

            return Observable.error(e)
        }
        // subscribeOn makes onFirstPayment run on the Android main thread. The component's answer
        // then arrives through onSuccess/onError.
        return Observable.create(Observable.OnSubscribe { subscriber: Subscriber<in FirstPaymentEntity> ->
            firstPaymentSubscriber = subscriber
            externalFirstPayment.onFirstPayment(params, this@OrderFirstPayment)
        }).subscribeOn(AndroidSchedulers.mainThread())
    }

    private fun getFirstPaymentParams(
        skuDetails: ProductDetailCompat?,
        order: GoogleOrder
    ): HashMap<String, Any?> {
        val accountInfo: AccountEntity? = AccountUtils.getAccountInfo4Pay()

        val accountMap: Map<String, Any?> = hashMapOf<String, Any?>(
            "account" to accountInfo?.uid,
            "token" to accountInfo?.token
        )

        // getRealAmount derives the amount from the product details. With null details the amount
        // is 0.
        val realCost = if (skuDetails != null) GoogleOrderUtils.getRealAmount(skuDetails) else 0L

        val orderMap: MutableMap<String, Any?> = mutableMapOf<String, Any?>(
            "receipt" to order.originJson,
            "txid" to order.googleOrderNo,
            "game" to SdkConfig.getInstance().gameConfig.gameKey,
            "region" to SdkConfig.getInstance().gameConfig.region,
            "uid" to SdkConfig.getInstance().gameConfig.roleId,
            "goods_id" to order.productId,
            "goods_title" to skuDetails?.title,
            "currency" to skuDetails?.priceCurrencyCode,
            "amount" to realCost,
            "device" to SdkConfig.getInstance().gameConfig.deviceId,
            "pay_plat" to PayPlat.GooglePlay.displayName,
            "client_type" to SDKInfo.clientType,
            "receipt_sign" to order.signature,
        )

        // Account uid and token sit nested under "who"; both are null when getAccountInfo4Pay
        // returns null.
        val params = hashMapOf<String, Any?>(
            "who" to accountMap,
        )
        params.putAll(orderMap)
        // The sign covers the order fields only, not the "who" entry
        params["sign"] = HttpCompleteUtils.generateSign(orderMap)

        return params
    }

    private fun onFirstPaymentSuccess(
        params: HashMap<String, Any?>,
        entity: FirstPaymentEntity,
        order: GoogleOrder
    ): Observable<Boolean> {
        val reissueScene: String = PayRetryScene.Reissue.name

        // With no Google order number on the order, the txid check is skipped and counts as a
        // match. For example, googleOrderNo "A" against txid "B" fails, while an empty
        // googleOrderNo against "B" passes.
        val googleOrderEquals = if (!TextUtils.isEmpty(order.googleOrderNo)) {
            TextUtils.equals(entity.txid, order.googleOrderNo)
        } else {
            true
        }
        val sdkOrderNotEmpty = !TextUtils.isEmpty(entity.orderNo)

        if (googleOrderEquals && sdkOrderNotEmpty) {
            // Writes the server's order number into the caller's order object.
            order.orderNo = entity.orderNo
            dataReportClient.reportSuccess(
                reissueScene,
                "Reissuing order succeed",
                entity.toString(),
                params.toString()
            )
            // These values are read back from the signed params, and a missing or null entry
            // becomes "". The amount is a Long, so 0L becomes "0".
            val amountStr = params["amount"]?.toString().orEmpty()
            val currencyStr = params["currency"]?.toString().orEmpty()
            val transactionId = params["txid"]?.toString().orEmpty()
            val productID = params["goods_id"]?.toString().orEmpty()

            val attribution = ComboInternal.attributionInternal()
            // Attribution reporting is skipped when attributionInternal returns null.
            attribution?.reportPay(
                mapOf(
                    "currencyAmount" to amountStr,
                    "currencyType" to currencyStr,
                    "paymentType" to "Googlepay",
                    "transactionId" to transactionId,
                    "productID" to productID
                )
            )

            return Observable.just(true)
        }

        // Both causes can be appended. If both checks fail, the text is "google orderNo weren't
        // same,sdk orderNo were empty".
        var reason = ""
        if (!googleOrderEquals) {
            reason += "google orderNo weren't same,"
        }
        if (!sdkOrderNotEmpty) {
            reason += "sdk orderNo were empty"
        }

        dataReportClient.reportFailure(
            reissueScene,
            null,
            "Reissuing order failed | $reason",
            params.toString()
        )
        // A mismatched reply completes with false rather than an error, so execute's error handler
        // does not see it.
        return Observable.just(false)
    }
}
