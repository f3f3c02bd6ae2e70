/*
 * Creates an order through an external create-order component and exposes the result as an Rx
 * Observable of GoogleOrder. Subscribing to the Observable from execute does the setup: it builds
 * the order parameters and PayData, stores the subscriber and parameters in fields, shows loading
 * and calls onCreateOrder with this object as the callback. onSuccess or onError then dismisses
 * loading, tracks and reports the outcome, and emits to the stored subscriber. Both callbacks read
 * those lateinit fields, so they must only arrive after a subscription.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.begin

import android.app.Activity
import android.text.TextUtils

import com.torvinor.forMDKOS.data.PayData
import com.landaRen.support.http.APIException
import com.landaRen.support.http.CloudGameException
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.common.utils.CountryUtils
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.PayPlat
import com.dalvivex.sdk.platform.constants.PayScene
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.pay.googleV2.core.ICreateOrderComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.ExtendGooglePayClient
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.base.AbstractLoadingAndErrorTips
import com.dalvivex.sdk.platform.trace.MDKOSTracker

import okhttp3.Headers.Companion.toHeaders

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers

class OrderCreate(
    val externalCreateOrder: ICreateOrderComponent,
    val payClient: AbstractPayClient,
    val payModel: PayModel,
    val dataReportClient: BusinessDataReportClient
) : AbstractLoadingAndErrorTips(), ICreateOrderComponent.ICallback {
    /**
     * Set on each subscription to execute's Observable, so only the latest subscriber receives
     * results; a callback before any subscription throws UninitializedPropertyAccessException.
     */
    lateinit var subscriber: Subscriber<in GoogleOrder>
    /**
     * Kept only so the success and failure reports can include the request parameters as a string.
     */
    lateinit var orderParams: Map<String, Any?>
    override fun onSuccess(headers: Map<String, String>, entity: CreateOrderEntity) {
        // When m__m is set and reports a redirect for index 4, the call goes to invocationDispatch
        // with the same arguments and the normal path is skipped; the other methods do the same
        // with indexes 5 to 8.
        m__m?.let {
            if (it.isRedirect(4)) {
                it.invocationDispatch(
                    4,
                    this, headers, entity
                )
                return
            }
        }
        dismissLoading()
        // This success path uses codes 2 and 7 with retcode 0, while onError uses 2 and 8 and
        // execute uses 2 and 6.
        MDKOSTracker.trackPay(
            2,
            7,
            hashMapOf<String, Any>(
                "extOrderNum" to payClient.orderId.orEmpty(),
                "orderNum" to entity.orderNo.orEmpty(),
                "retcode" to 0
            )
        )
        // If attributionInternal returns null, nothing is reported. With a non-empty order number
        // the productID comes from payClient, otherwise from the entity.
        ComboInternal.attributionInternal()?.run {
            reportOrder(
                mapOf(
                    "currencyAmount" to entity.amount,
                    "currencyType" to entity.currency,
                    "productID" to if (!TextUtils.isEmpty(entity.orderNo)) payClient.productId.orEmpty() else entity.productId.orEmpty(),
                    "transactionId" to entity.orderNo.orEmpty()
                )
            )
        }
        // Only a non-empty orderNo counts as success; a null or empty one becomes an OSException
        // on the error path, so the subscriber gets either onNext or onError, not both.
        if (!TextUtils.isEmpty(entity.orderNo)) {
            // The client's product ID and type overwrite the entity's before it is reported and
            // converted by GoogleOrderUtils.input, so the emitted GoogleOrder carries the client's
            // values.
            entity.productId = payClient.productId
            entity.productType = payClient.productType
            dataReportClient.reportSuccess(
                PayScene.CreateOrder.name,
                "Creating order succeed",
                entity.toString(),
                orderParams.toString()
            )
            dataReportClient.setData(
                "luckyCatId" to entity.orderNo.orEmpty()
            )
            subscriber.onNext(GoogleOrderUtils.input(entity))
        } else {
            val e = OSException("empty orderId!")
            dataReportClient.reportFailure(
                PayScene.CreateOrder.name,
                e,
                "Creating order failed | ",
                orderParams.toString()
            )
            subscriber.onError(e)
        }
    }

    override fun onError(headers: Map<String, String>, t: Throwable) {
        m__m?.let {
            if (it.isRedirect(5)) {
                it.invocationDispatch(
                    5,
                    this, headers, t
                )
                return
            }
        }
        dismissLoading()
        // True for any APIException; it decides both the createOrderFailedUniquely check and
        // whether retcode is tracked.
        val toTrack = t is APIException
        // Error tips appear only when the error is neither accepted by createOrderFailedUniquely
        // nor a CloudGameException accepted by isCloudGamePenetrate, and only when no plugin UI is
        // registered.
        if (!(toTrack && createOrderFailedUniquely(t as APIException)) &&
            !(t is CloudGameException && isCloudGamePenetrate(t))
        ) {
            if (!ReplaceableUIManager.hasRegisterPluginUi) {
                showErrorTips(t)
            }
        }
        val properties: HashMap<String, Any> = if (toTrack) {
            hashMapOf(
                "extOrderNum" to payClient.orderId.orEmpty(),
                "retcode" to (t as APIException).code
            )
        } else {
            hashMapOf(
                "extOrderNum" to payClient.orderId.orEmpty(),
            )
        }
        MDKOSTracker.trackPay(
            2,
            8,
            properties
        )
        dataReportClient.reportFailure(
            PayScene.CreateOrder.name,
            t,
            "Creating order failed | ",
            orderParams.toString()
        )
        // The subscriber gets the error before any age-gate ticket load starts.
        subscriber.onError(t)

        // Age-gate failures carry a payload header used to load the verification ticket
        if (t is APIException && (t.isAgeGateNeedVPC || t.isAgeGateRestrict)) {
            // toHeaders builds OkHttp Headers, whose lookup ignores name case; a missing header
            // yields an empty payload and no ticket load.
            val payload = headers.toHeaders().get("X-Rpc-Age_gate_payload") ?: ""
            if (payload.isNotEmpty()) {
                PaymentAgeValidator.loadTicket(payModel, t.code, payload)
            }
        }
    }

    fun execute(activity: Activity, payModel: PayModel): Observable<GoogleOrder> {
        m__m?.let {
            if (it.isRedirect(6)) {
                return it.invocationDispatch(
                    6,
                    this, activity, payModel
                ) as Observable<GoogleOrder>
            }
        }
        // Read once when execute is called, not at subscription; a null country falls back to
        // "CHN".
        val country = CountryUtils.getCountry()
        // Nothing runs until subscription; subscribeOn makes call run on the Android main thread,
        // where showLoading and onCreateOrder are invoked.
        return Observable.create(object : Observable.OnSubscribe<GoogleOrder> {
            override fun call(subscriber: Subscriber<in GoogleOrder>) {
                this@OrderCreate.subscriber = subscriber
                dataReportClient.reportStarting(PayScene.CreateOrder.name)
                MDKOSTracker.trackPay(
                    2,
                    6,
                    hashMapOf<String, Any>("extOrderNum" to payClient.orderId.orEmpty())
                )
                val orderParams = payModel.getCreateOrderParams(
                    country ?: "CHN",
                    payClient.orderId,
                    PayPlat.GooglePlay.displayName,
                    "",
                    payClient.currency,
                    payClient.amount,
                    payClient.productId,
                    payClient.productName,
                    payClient.notifyUrl,
                    payClient.goodsPlat,
                    payClient.bizMeta,
                    payClient.expend
                )
                this@OrderCreate.orderParams = orderParams
                // payClient must be an ExtendGooglePayClient here to supply priceTier; otherwise
                // the cast throws inside call.
                val data = PayData(
                    payClient.amount,
                    payClient.productId,
                    payClient.productName,
                    payClient.productDesc,
                    payClient.expend,
                    payClient.orderId,
                    payClient.currency,
                    (payClient as ExtendGooglePayClient).priceTier,
                    payClient.notifyUrl,
                    payClient.goodsPlat,
                    payClient.bizMeta
                )
                showLoading()
                // The request carries the header x-rpc-age_gate set to "true", and passing this
                // routes the outcome back to onSuccess or onError.
                externalCreateOrder.onCreateOrder(
                    mapOf("x-rpc-age_gate" to "true"),
                    data,
                    this@OrderCreate
                )
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * True for errors that suppress the generic tip: isPayLimit4Janpan when the current account
     * type is not 3, or any of the AI, pay-risk, invalid-token and age-gate flags. For example,
     * isPayLimit4Janpan with account type 3 returns false unless one of the other flags is also
     * set.
     */
    private fun createOrderFailedUniquely(t: APIException): Boolean {
        m__m?.let {
            if (it.isRedirect(7)) {
                return it.invocationDispatch(7, this, t) as Boolean
            }
        }
        return when {
            t.isPayLimit4Janpan && SdkConfig.getInstance().currentAccountEntity.type != 3 -> true
            t.isAi || t.isPayRisk || t.isTokenInvalidWhenPay || t.isAgeGateNeedVPC || t.isAgeGateRestrict -> true
            else -> false
        }
    }

    /**
     * True only when isTokenInvalidWhenPay is set.
     */
    private fun isCloudGamePenetrate(t: CloudGameException): Boolean {
        m__m?.let {
            if (it.isRedirect(8)) {
                return it.invocationDispatch(8, this, t) as Boolean
            }
        }
        return when {
            t.isTokenInvalidWhenPay -> true
            else -> false
        }
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

}
