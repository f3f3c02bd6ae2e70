/*
 * Runs a Google Play in-app purchase as a reactive chain: it looks up the product detail for
 * productId, creates a server order, launches the billing UI, then finishes the order, and reports
 * the result through the inherited onSuccess, onCancel and onFailure callbacks. startPayFlow wires
 * the steps with flatMap and hops between the main thread and an IO scheduler. The steps share the
 * client's fields: fixProductInfo fills amount, name, description and currency, and createOrder
 * then reads them. Errors from any step flow to one result subscriber, which first offers API
 * errors to processPayResultAPI for special handling. Each method first checks m__m and, when
 * isRedirect returns true for its index, hands the call to invocationDispatch instead of running
 * its own body.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.text.TextUtils
import android.view.View

import com.android.billingclient.api.Purchase
import com.torvinor.module.platform.TokenInvalidAction
import com.landaRen.support.http.APIException
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.dialog.OneButtonDialog
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.support.ToastUtils
import com.landaren.combo.views.OneButtonDialogView
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.db.dao.GoogleOrderDao
import com.dalvivex.sdk.platform.common.db.daoImpl.GoogleOrderDaoImpl
import com.dalvivex.sdk.platform.common.http.AgeGatePaymentProgressSubscribe
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.utils.CountryUtils
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.constants.PayPlat
import com.dalvivex.sdk.platform.constants.PayScene
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.agegate.IAgePaymentProcessor
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryProductDetail
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.web.WebManager
import com.dalvivex.sdk.platform.trace.MDKOSTracker

import okhttp3.Headers

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GooglePayClient : AbstractPayClient() {

    /**
     * Stored into the inherited productType, which querySkuDetail passes to
     * GoogleQueryProductDetail and onCreateOrderSuccess copies onto the order entity.
     */
    init {
        productType = "1"
    }

    /**
     * The order of the chain matters: createOrder needs the amount and currency that the sku step
     * writes through fixProductInfo, and finishOrder needs the GoogleOrder from createOrder. The
     * two local vars carry results forward, because each flatMap only receives the previous step's
     * value. The billing launch runs on the main thread, finishOrder on IO, and the final result
     * on the main thread.
     */
    public override fun startPayFlow(activity: Activity, payModel: PayModel) {
        // Same redirect check as every method here: a non-null m__m whose isRedirect(0) returns
        // true takes over the call, and the body below does not run.
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, activity, payModel)
            return
        }
        val payAgent = GoogleIABAgent.INSTANCE
        var googleOrder = GoogleOrder()
        var skuDetails: ProductDetailCompat? = null
        val payResultSubscriber = getPayResultSubscriber(activity)
        querySkuDetail(payAgent).flatMap { element ->
            skuDetails = element
            this.createOrder(activity, payModel)
        }.observeOn(AndroidSchedulers.mainThread()).flatMap { element ->
            googleOrder = element
            // skuDetails is non-null here only because the first flatMap assigned it before this
            // step ran; the chain reaches this point only after querySkuDetail has emitted.
            this.launchBillingFlow(activity, payAgent, skuDetails!!, googleOrder)
        }.observeOn(Schedulers.io()).flatMap { purchase ->
            this.finishOrder(payAgent, googleOrder)
        }.observeOn(AndroidSchedulers.mainThread()).subscribe(payResultSubscriber)
    }

    /**
     * Builds the subscriber at the end of the chain. On success it closes the activity and passes
     * the emitted string to onSuccess. On error it picks between special API handling, a cancel
     * and a failure.
     */
    private fun getPayResultSubscriber(activity: Activity): NoContextSubscriber<String> {
        val runtimeDirector = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(2, this, activity) as NoContextSubscriber<String>
        } else {
            object : NoContextSubscriber<String>() {
                public override fun call(t: String) {
                    activity.finish()
                    onSuccess(t)
                }

                override fun handleOnError(throwable: Throwable?) {
                    // -999 is kept as the error code for any throwable that is not an
                    // APIException, e.g. an OSException from a missing purchase ends as
                    // onFailure(..., -999).
                    var errorCode = -999
                    var processPayResultAPI = false
                    if (throwable is APIException) {
                        errorCode = throwable.code
                        processPayResultAPI = processPayResultAPI(activity, throwable, throwable.describe)
                    }

                    // When processPayResultAPI returns true, it has already taken charge of
                    // finishing the activity and calling onCancel, or has scheduled that through a
                    // dialog or callback.
                    if (processPayResultAPI) {
                        return
                    }

                    // message starts empty, so the first test is always false. The net effect is
                    // message = throwable.message, or "" when the throwable or its message is
                    // null.
                    var message: String? = ""
                    if (!TextUtils.isEmpty(message) || throwable == null ||
                        throwable.message.also { message = it } == null
                    ) {
                        message = ""
                    }

                    activity.finish()
                    // A cancel is reported only if the remote config flag is exactly true and the
                    // error is an OSException with code 1 and this exact message text. Otherwise,
                    // even a user cancel is reported as a failure.
                    if (ConfigCenter.prodConfig().config["enable_google_cancel_callback"] == true && (throwable is OSException) && (throwable.code == 1) && TextUtils.equals(
                            throwable.message,
                            "Launching billing failed | user canceled"
                        )
                    ) {
                        onCancel("Launching billing failed | user canceled")
                    } else {
                        onFailure(getErrMsg(throwable), message, errorCode)
                    }
                }
            }
        }
    }

    /**
     * @return 是否处理了错误
     */
    private fun processPayResultAPI(activity: Activity, throwable: APIException, msg: String?): Boolean {
        // Returns true when the error was handled here. The checks run in a fixed order:
        // isPayLimit4Janpan for accounts whose type is not 3, then the risk flags, then the token
        // flag, then the age-gate flags. A returned false makes the caller report a plain failure.
        val runtimeDirector = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(3, this, activity, throwable, msg)
                    as Boolean
        } else {
            if (throwable.isPayLimit4Janpan &&
                SdkConfig.getInstance().currentAccountEntity.type != 3
            ) {
                // Opens the web page built from the current account's uid, token and language,
                // then ends the flow as a cancel rather than a failure.
                WebManager.getInstance().load(
                    MDKOverSeaDomain.getPayLimitUrl(
                        SdkConfig.getInstance().currentAccountEntity.uid,
                        SdkConfig.getInstance().currentAccountEntity.token,
                        SdkConfig.getInstance().lang
                    ), null, null, 8, ""
                )

                activity.finish()
                onCancel(msg)
                return true
            }

            if (throwable.isPayRisk ||
                throwable.isSpecificRisk ||
                throwable.isAi
            ) {
                // lateinit lets the listeners below refer to the dialog before it is assigned.
                // Each of the three ways to close it dismisses it, finishes the activity and calls
                // onCancel with the server message.
                lateinit var dialog: Dialog

                dialog = OneButtonDialog(activity, object : OneButtonDialogView.OnClickListener {
                    public override fun onClick() {
                        dialog.dismiss()
                        activity.finish()
                        onCancel(msg)
                    }
                }, object : OneButtonDialogView.OnTitleClickListener {
                    public override fun onClick(view: View?, position: Int) {
                        dialog.dismiss()
                        activity.finish()
                        onCancel(msg)
                    }
                },
                    "",
                    Icon.getIconPath("sdk/img/nav_close_default.png"),
                    msg.orEmpty(),
                    OSTools.getString("tips_button_confirm")
                )

                // Covers back-press or outside-touch cancel, which neither button listener sees,
                // so the flow still ends in onCancel.
                dialog.setOnCancelListener(DialogInterface.OnCancelListener {
                    dialog.dismiss()
                    activity.finish()
                    onCancel(msg)
                })

                dialog.show()
                return true
            }

            // The token case is handled only when the server sent a non-empty message to show.
            // With an empty message it falls through to false and becomes an ordinary failure.
            if (!(throwable.isAgeGateNeedVPC || throwable.isAgeGateRestrict)) {
                if (throwable.isTokenInvalidWhenPay) { // token 校验失败
                    if (!msg.isNullOrEmpty()) {
                        TokenInvalidAction.invoke(activity, msg) {
                            activity.finish()
                            onCancel(msg)
                        }
                        return true
                    }
                }
                return false
            }

            // For the age-gate flags, closing is deferred: the callback registered here finishes
            // and cancels later. This pairs with createOrder, which calls
            // PaymentAgeValidator.loadTicket for the same errors.
            PaymentAgeValidator.setAgeGateFlowCallback {
                activity.finish()
                onCancel(msg)
            }
            true
        }
    }

    /**
     * Wraps the agent's callback-style query in an Observable. The result subscriber is attached
     * to skuWithSkuDetails before queryProductDetails starts the query.
     */
    private fun querySkuDetail(agent: GoogleIABAgent): Observable<ProductDetailCompat> {
        val runtimeDirector = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(4, this, agent) as Observable<ProductDetailCompat>
        } else {
            Observable.create { subscriber ->
                val detail = GoogleQueryProductDetail(productId, productType)
                val o = getSkuDetailSubscriber(subscriber)
                detail.skuWithSkuDetails.subscribe(o)
                dataReportClient.reportStarting(PayScene.PayQuerySkuDetails.name)
                agent.queryProductDetails(detail)
            }
        }
    }

    /**
     * Adapts the map of product id to detail into a single emission. Only the entry whose key
     * equals productId is used, and its data is written into the client fields before it is passed
     * on.
     */
    private fun getSkuDetailSubscriber(
        subscriber: Subscriber<in ProductDetailCompat>
    ): NoContextSubscriber<Map<String, ProductDetailCompat>> {
        val runtimeDirector = m__m
        return if ((runtimeDirector != null) && runtimeDirector.isRedirect(5)) {
            runtimeDirector.invocationDispatch(5, this, subscriber)
                    as NoContextSubscriber<Map<String, ProductDetailCompat>>
        } else {
            object : NoContextSubscriber<Map<String, ProductDetailCompat>>() {
                public override fun call(map: Map<String, ProductDetailCompat>) {
                    // On success it returns after the first match. An empty map or a map without
                    // productId falls through to the error below.
                    for ((key, value) in map) {
                        if (TextUtils.equals(key, productId)) {
                            fixProductInfo(value)
                            addBaseReportData()
                            dataReportClient.reportSuccess(
                                PayScene.PayQuerySkuDetails.name,
                                "Querying skuDetails succeed",
                                value.toString()
                            )
                            subscriber.onNext(value)
                            return
                        }
                    }
                    // The user-facing text comes from the localized string
                    // "cant_query_product_Info", while the report gets a fixed diagnostic line.
                    val throwable = OSException(OSTools.getString("cant_query_product_Info"))
                    dataReportClient.reportFailure(
                        PayScene.PayQuerySkuDetails.name,
                        throwable,
                        "Querying skuDetails failed | not find " + " product with the same productId"
                    )
                    subscriber.onError(throwable)
                }

                public override fun onError(throwable: Throwable) {
                    super.onError(throwable)
                    dataReportClient.reportFailure(
                        PayScene.PayQuerySkuDetails.name, throwable, "Querying skuDetails failed |"
                    )
                    subscriber.onError(throwable)
                }
            }
        }
    }

    /**
     * Writes the store's values over the client's amount, name, description and currency, so the
     * order created next uses Google's price and currency, not the ones the caller passed in.
     */
    private fun fixProductInfo(details: ProductDetailCompat) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            runtimeDirector.invocationDispatch(6, this, details)
        } else {
            // getRealAmount is truncated to Int by toInt(), so any fractional part is dropped.
            amount = GoogleOrderUtils.getRealAmount(details).toInt()
            productName = details.title
            productDesc = details.description
            currency = details.priceCurrencyCode
        }
    }

    private fun createOrder(activity: Activity, payModel: PayModel): Observable<GoogleOrder> {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(7)) {
            return runtimeDirector.invocationDispatch(7, this, activity, payModel)
                    as Observable<GoogleOrder>
        }
        // The country is read once when the Observable is built; if getCountry returns null, "CHN"
        // is sent.
        val country = CountryUtils.getCountry()
        return Observable.create<GoogleOrder> { subscriber ->
                dataReportClient.reportStarting(PayScene.CreateOrder.name)
                // Tracks the start of order creation with event codes (2, 6). Success logs (2, 7)
                // in onCreateOrderSuccess and failure logs (2, 8) in onError; a null orderId is
                // logged as "".
                MDKOSTracker.trackPay(2, 6, hashMapOf<String, Any>("extOrderNum" to (orderId ?: "")))

                val createOrderParams = payModel.getCreateOrderParams(
                    country ?: "CHN",
                    orderId,
                    PayPlat.GooglePlay.displayName,
                    "",
                    currency,
                    amount,
                    productId,
                    productName,
                    notifyUrl,
                    goodsPlat,
                    bizMeta,
                    expend
                )

                // Server responses pass through PaymentAgeValidator.ageCheck before the order is
                // accepted. Only continuePaymentProcess moves the chain forward; every other
                // branch ends in this subscriber's onError.
                val createOrderSubscriber =
                    object : AgeGatePaymentProgressSubscribe<CreateOrderEntity>() {
                        override fun call0(t: BaseResponse<CreateOrderEntity>, headers: Headers) {
                            val rootSubscriber = this
                            PaymentAgeValidator.ageCheck(
                                headers,
                                t,
                                object : IAgePaymentProcessor {
                                    override fun continuePaymentProcess() {
                                        onCreateOrderSuccess(createOrderParams.toString(), t.data!!, subscriber)
                                    }

                                    override fun continueAgeGateNeedVPC(
                                        e: APIException, payload: String
                                    ) {
                                        // The error is raised first, so the chain fails and the
                                        // result subscriber's age-gate branch can register its
                                        // callback; loadTicket is then started with the error code
                                        // and payload.
                                        rootSubscriber.onError(e)
                                        PaymentAgeValidator.loadTicket(payModel, e.code, payload)
                                    }

                                    override fun continueAgeGateRestrict(
                                        e: APIException, payload: String
                                    ) {
                                        rootSubscriber.onError(e)
                                        PaymentAgeValidator.loadTicket(payModel, e.code, payload)
                                    }

                                    override fun continueErrorProcess(e: APIException) {
                                        rootSubscriber.onError(e)
                                    }
                                }
                            )
                        }

                        // Errors flagged by createOrderFailedUniquely only dismiss the dialog
                        // here, because processPayResultAPI shows their own UI later. Other errors
                        // get the base class's default onError handling. In both cases the error
                        // is forwarded to the chain.
                        public override fun onError(t: Throwable) {
                            val isAPIException = t is APIException
                            if (isAPIException) {
                                MDKOSTracker.trackPay(
                                    2, 8, hashMapOf<String, Any>(
                                        "extOrderNum" to (orderId ?: ""),
                                        "retcode" to (t as APIException).code
                                    )
                                )
                            } else {
                                MDKOSTracker.trackPay(2, 8, hashMapOf<String, Any>("extOrderNum" to (orderId ?: "")))
                            }
                            dataReportClient.reportFailure(
                                PayScene.CreateOrder.name,
                                t,
                                "Creating order failed | ",
                                createOrderParams.toString()
                            )
                            if (isAPIException &&
                                createOrderFailedUniquely(t as APIException)
                            ) {
                                dismissDialog()
                            } else {
                                super.onError(t)
                            }
                            subscriber.onError(t)
                        }

                        // The toast is shown only when no plugin UI has been registered with
                        // ReplaceableUIManager.
                        override fun showToast(msg: String?) {
                            if (!ReplaceableUIManager.hasRegisterPluginUi) {
                                ToastUtils.show(msg)
                            }
                        }
                    }

                payModel.createOrder(createOrderParams).subscribe(createOrderSubscriber)
            }.subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Uses the same conditions that make processPayResultAPI return true for a non-empty message.
     * It lets createOrder skip default error handling for errors that will get dedicated handling.
     */
    internal fun createOrderFailedUniquely(t: APIException): Boolean {
        val runtimeDirector = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(8)) {
            runtimeDirector.invocationDispatch(8, this, t) as Boolean
        } else {
            if (t.isPayLimit4Janpan && (SdkConfig.getInstance().currentAccountEntity.type != 3)) {
                true
            } else {
                t.isAi ||
                    t.isPayRisk ||
                    t.isSpecificRisk ||
                    t.isTokenInvalidWhenPay ||
                    t.isAgeGateNeedVPC ||
                    t.isAgeGateRestrict
            }
        }
    }

    /**
     * Completes the create-order step. It tracks and reports the order to attribution whether or
     * not the server returned an order number, and it emits a GoogleOrder only when orderNo is
     * non-empty.
     */
    internal fun onCreateOrderSuccess(
        params: String,
        orderEntity: CreateOrderEntity,
        subscriber: Subscriber<in GoogleOrder>
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(9)) {
            runtimeDirector.invocationDispatch(9, this, params, orderEntity, subscriber)
        } else {
            MDKOSTracker.trackPay(
                2, 7, hashMapOf<String, Any>(
                    "extOrderNum" to (orderId ?: ""),
                    "orderNum" to (orderEntity.orderNo ?: ""),
                    "retcode" to 0
                )
            )

            // attributionInternal may be null, in which case nothing is reported. The productID
            // falls back to the entity's productId only when orderNo is empty; otherwise the
            // client's productId is used.
            ComboInternal.attributionInternal()?.reportOrder(
                mapOf(
                    "currencyAmount" to orderEntity.amount,
                    "currencyType" to orderEntity.currency,
                    "productID" to (if (TextUtils.isEmpty(orderEntity.orderNo)) {
                        orderEntity.productId
                    } else {
                        productId
                    } ?: ""),
                    "transactionId" to (orderEntity.orderNo ?: "")
                )
            )

            // An empty orderNo is treated as a failed creation even though the server call
            // succeeded. For example, a response with orderNo "" ends the chain with
            // OSException("empty orderId!").
            if (TextUtils.isEmpty(orderEntity.orderNo)) {
                val throwable = OSException("empty orderId!")
                dataReportClient.reportFailure(
                    PayScene.CreateOrder.name, throwable, "Creating order failed | ", params
                )
                subscriber.onError(throwable)
            } else {
                // The client's productId and productType are stamped onto the entity before it is
                // turned into a GoogleOrder, so the later sku match in onBillingSuccess compares
                // against this productId.
                orderEntity.productId = productId
                orderEntity.productType = productType
                dataReportClient.reportSuccess(
                    PayScene.CreateOrder.name, "Creating order succeed", orderEntity.toString(), params
                )
                dataReportClient.setData("luckyCatId" to (orderEntity.orderNo ?: ""))
                subscriber.onNext(GoogleOrderUtils.input(orderEntity))
            }
        }
    }

    /**
     * Bridges the agent's subject of purchase lists into a single Purchase. The subscriber is
     * attached before launchGoogleIAB opens the billing UI, and results are observed on the IO
     * scheduler.
     */
    private fun launchBillingFlow(
        activity: Activity,
        agent: GoogleIABAgent,
        productDetailCompat: ProductDetailCompat,
        googleOrder: GoogleOrder
    ): Observable<Purchase> {
        val runtimeDirector = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(10)) {
            runtimeDirector.invocationDispatch(
                10, this, activity, agent, productDetailCompat, googleOrder
            ) as Observable<Purchase>
        } else {
            Observable.create { subscriber ->
                val purchaseSubscriber = object : NoContextSubscriber<List<Purchase>>() {
                    public override fun call(purchaseList: List<Purchase>) {
                        onBillingSuccess(purchaseList, googleOrder, subscriber)
                    }

                    // The base onError runs first, then the failure is reported and forwarded, so
                    // a user cancel reaches the result subscriber's handleOnError as this
                    // throwable.
                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)
                        dataReportClient.reportFailure(
                            PayScene.LaunchBilling.name,
                            throwable,
                            "Launching billing failed | "
                        )
                        subscriber.onError(throwable)
                    }
                }
                agent.launchBillingFlow.createSubject().observeOn(Schedulers.io())
                    .subscribe(purchaseSubscriber)
                dataReportClient.reportStarting(PayScene.LaunchBilling.name)
                agent.launchGoogleIAB(activity, productDetailCompat)
            }
        }
    }

    /**
     * Picks the purchase belonging to this order. Only the first sku of each purchase is compared
     * with googleOrder.productId, and the first match wins.
     */
    internal fun onBillingSuccess(
        purchaseList: List<Purchase>,
        googleOrder: GoogleOrder,
        purchaseSubscriber: Subscriber<in Purchase>
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(11)) {
            runtimeDirector.invocationDispatch(11, this, purchaseList, googleOrder, purchaseSubscriber)
        } else {
            for (purchase in purchaseList) {
                if (!purchase.skus.isEmpty() &&
                    TextUtils.equals(purchase.skus[0], googleOrder.productId)
                ) {
                    dataReportClient.reportSuccess(
                        PayScene.LaunchBilling.name, "Launching billing succeed", purchase.originalJson
                    )
                    // The purchase's orderId is kept as "txid" for later reports. The purchase is
                    // then saved locally through update before the chain continues to finishOrder.
                    dataReportClient.setData("txid" to (purchase.orderId ?: ""))
                    update(googleOrder, purchase)
                    purchaseSubscriber.onNext(purchase)
                    return
                }
            }
            // Reached when the list is empty or no purchase's first sku matches. For example, a
            // list holding only a purchase for another product fails here.
            val throwable = OSException("not find purchase with same productId")
            dataReportClient.reportFailure(
                PayScene.LaunchBilling.name,
                throwable,
                "Launching billing failed | "
            )
            purchaseSubscriber.onError(throwable)
        }
    }

    /**
     * The work of finishing is done by FinishOrderOnSubscribe. It receives this client, the agent
     * and the order built from the purchase.
     */
    private fun finishOrder(agent: GoogleIABAgent, googleOrder: GoogleOrder): Observable<String> {
        val runtimeDirector = m__m
        return if ((runtimeDirector != null) && runtimeDirector.isRedirect(12)) {
            runtimeDirector.invocationDispatch(12, this, agent, googleOrder) as Observable<String>
        } else {
            Observable.create(FinishOrderOnSubscribe(this, agent, googleOrder))
        }
    }

    /**
     * Merges purchase data from GoogleOrderUtils.input(purchase) into the order through
     * acquireGoogleApart. The order is replaced in the local store only if googleOrderNo is then
     * non-empty; a null order does nothing.
     */
    private fun update(googleOrder: GoogleOrder?, purchase: Purchase) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(13)) {
            runtimeDirector.invocationDispatch(13, this, googleOrder, purchase)
            return
        }
        val googleOrderEntity = GoogleOrderUtils.input(purchase)
        val googleOrderDao: GoogleOrderDao = GoogleOrderDaoImpl()
        if (googleOrder != null) {
            GoogleOrderUtils.acquireGoogleApart(googleOrder, googleOrderEntity)
            if (!googleOrder.googleOrderNo.isNullOrEmpty()) {
                googleOrderDao.replaceOrder(googleOrder)
            }
        }
    }

    /**
     * Deletes every stored order with this order's productId; a null order does nothing.
     */
    internal fun update(googleOrder: GoogleOrder?) {
        val runtimeDirector = m__m
        if ((runtimeDirector != null) && runtimeDirector.isRedirect(14)) {
            runtimeDirector.invocationDispatch(14, this, googleOrder)
        } else {
            val googleOrderDao: GoogleOrderDao = GoogleOrderDaoImpl()
            if (googleOrder != null) {
                googleOrderDao.deleteOrderByProductId(googleOrder.productId)
            }
        }
    }

    /**
     * Returns 2 unless the call is redirected.
     */
    override fun getTrackPayType(): Int {
        val runtimeDirector = m__m
        return if ((runtimeDirector != null) &&
            runtimeDirector.isRedirect(1)
        ) {
            runtimeDirector.invocationDispatch(1, this, ArrayHelper.EMPTY) as Int
        } else {
            2
        }
    }

    /**
     * m__m is static and shared by all instances. While it is null, every method runs its own
     * body.
     */
    companion object {

        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
