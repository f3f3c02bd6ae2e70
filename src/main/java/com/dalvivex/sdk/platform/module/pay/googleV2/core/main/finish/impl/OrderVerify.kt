/*
 * Sends a Google order to an external receipt verifier and turns its callback into an
 * Observable<Boolean>. execute stores the order and silent flag on the instance, builds signed
 * request parameters, and on subscription shows loading and calls onVerifyReceipt with this object
 * as callback. onSuccess and onError then read those stored fields, report the result, and
 * complete the saved subscriber. Because of that shared state, an instance should run one
 * verification at a time, and the callbacks must arrive only after subscription.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.impl

import android.text.TextUtils
import com.landaRen.support.http.APIException
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.db.dao.GoogleOrderDao
import com.dalvivex.sdk.platform.common.db.daoImpl.GoogleOrderDaoImpl
import com.dalvivex.sdk.platform.common.utils.AccountUtils
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.PayRetryScene
import com.dalvivex.sdk.platform.constants.PayScene
import com.dalvivex.sdk.platform.constants.Scene
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.entity.PayVerifyEntity
import com.dalvivex.sdk.platform.module.pay.googleV2.core.IVerifyReceiptComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.base.AbstractLoadingAndErrorTips
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.base.AbstractRiskFlow
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers

/**
 * 描述：执行订单校验的服务端接口
 */
class OrderVerify(
    private val externalVerifyReceipt: IVerifyReceiptComponent,
    private val dataReportClient: BusinessDataReportClient,
    private val sceneContext: Scene,
    private val riskFlow: AbstractRiskFlow
) : AbstractLoadingAndErrorTips(), IVerifyReceiptComponent.ICallback {

    private val googleDao: GoogleOrderDao = GoogleOrderDaoImpl()
    private val reportScene: String
    /**
     * Set by execute and read by every callback.
     */
    private lateinit var googleOrder: GoogleOrder
    /**
     * Only assigned when the Observable is subscribed; a callback arriving earlier would hit an
     * uninitialised lateinit.
     */
    private lateinit var subscriber: Subscriber<in Boolean?>
    lateinit var verifyParams: Map<String?, Any?>

    /**
     * When true, no loading indicator is shown or dismissed and no error tips or interrupt flag
     * are set.
     */
    private var isSilent = false

    /**
     * Scene.Pay reports under PayVerify, and any other scene reports under PayRetryVerify.
     */
    init {
        reportScene = if (sceneContext == Scene.Pay) {
            PayScene.PayVerify.name
        } else {
            PayRetryScene.PayRetryVerify.name
        }
    }

    fun execute(
        order: GoogleOrder,
        silent: Boolean
    ): Observable<Boolean> {
        LogUtils.d("verify start")
        this.googleOrder = order
        this.isSilent = silent
        dataReportClient.reportStarting(reportScene, "verify start")
        // An order lacking the fields isEnoughToVerify checks emits false instead of an error, and
        // its failure is reported with a null exception.
        return if (GoogleOrderUtils.isEnoughToVerify(order)) {
            verifyParams = getVerifyParams(order)
            // subscribeOn(mainThread) makes showLoading and the onVerifyReceipt call run on the
            // Android main thread.
            Observable.create<Boolean> { subscriber ->
                this.subscriber = subscriber
                if (!isSilent) {
                    this@OrderVerify.showLoading()
                }
                externalVerifyReceipt.onVerifyReceipt(
                    verifyParams,
                    this
                )
            }.subscribeOn(AndroidSchedulers.mainThread())
        } else {
            dataReportClient.reportFailure(
                reportScene, null,
                "Verifying failed | parameter not enough"
            )
            Observable.just(false)
        }

    }

    /**
     * txid and order_no are sent as arrays; a null googleOrderNo gives an empty txid array rather
     * than an array holding null.
     */
    private fun getVerifyParams(order: GoogleOrder): HashMap<String?, Any?> {
        val params = hashMapOf<String?, Any?>(
            "txid" to if (order.googleOrderNo == null) arrayOf() else arrayOf(order.googleOrderNo),
            "order_no" to arrayOf(order.orderNo),
            "receipt" to order.originJson,
            "game" to SdkConfig.getInstance().gameConfig.gameKey,
            "client_type" to SDKInfo.getClientType(),
            "device" to SdkConfig.getInstance().gameConfig.deviceId,
            "receipt_sign" to order.signature,
        )
        // The sign is generated before account_id and game_token are added, so those two entries
        // are outside the signed set.
        params["sign"] = HttpCompleteUtils.generateSign(params)
        val accountInfo = AccountUtils.getAccountInfo4Pay()
        params["account_id"] = accountInfo?.uid?.toInt()
        params["game_token"] = accountInfo?.token

        return params
    }

    /**
     * The result is reported and emitted before the loading indicator is dismissed.
     */
    override fun onSuccess(entity: PayVerifyEntity) {
        onVerifySuccess(verifyParams.toString(), entity, googleOrder, reportScene)
        if (!isSilent) {
            this.dismissLoading()
        }
    }

    /**
     * A specific-risk APIException goes down the risky path and every other throwable down the
     * failure path. Then, unless silent, loading is dismissed, token-invalid or risk errors set
     * interruptEnabled, and tips are shown only when no plugin UI is registered.
     */
    override fun onError(t: Throwable) {
        val apiException = t as? APIException
        if (apiException?.isSpecificRisk == true) {
            onVerifyRisky(apiException, googleOrder, verifyParams.toString(), reportScene)
        } else {
            onVerifyFailure(t, googleOrder, verifyParams.toString(), reportScene)
        }
        if (!isSilent) {
            this.dismissLoading()
            if (apiException?.isTokenInvalidWhenPay == true || apiException?.isSpecificRisk == true) {
                this.interruptEnabled = true
            }
            if (!ReplaceableUIManager.hasRegisterPluginUi) {
                this.showErrorTips(t)
            }
        }
    }

    private fun onVerifySuccess(
        params: String, entity: PayVerifyEntity, order: GoogleOrder,
        reportScene: String
    ) {
        // Passes only when the verifier returns exactly one txid equal to the order's
        // googleOrderNo: for order "A", txids ["A"] succeeds, while ["A","B"] or ["B"] fails with
        // a txid error.
        if (entity.txids.size == 1 && TextUtils.equals(entity.txids[0], order.googleOrderNo)) {
            dataReportClient.reportSuccess(reportScene, "Verifying succeed", entity.toString(), params)
            subscriber.onNext(true)
        } else {
            val verifyFailException = OSException("Verifying failed | txid error")
            dataReportClient.reportFailure(
                reportScene,
                verifyFailException,
                "",
                params
            )
            subscriber.onError(verifyFailException)
        }
    }

    private fun onVerifyFailure(
        t: Throwable?,
        order: GoogleOrder,
        params: String,
        reportScene: String
    ) {
        // A purchase-cancel APIException also removes the stored order by its Google order id
        // before the failure is reported.
        if (t is APIException && t.isPurchaseCancel) {
            googleDao.deleteOrderByGoodleOrderId(order.googleOrderNo)
        }
        dataReportClient.reportFailure(reportScene, t, "Verifying failed | ", params)
        subscriber.onError(t)
    }

    /**
     * A risky verification still emits true so the flow continues; the exception is handed to
     * riskFlow, where GoogleBillingAck checks riskFlow and can fail the acknowledgement.
     */
    private fun onVerifyRisky(
        t: APIException,
        order: GoogleOrder,
        params: String,
        reportScene: String
    ) {
        riskFlow.updateRisk(t)
        dataReportClient.reportFailure(reportScene, t, "Verifying risky | ", params)
        subscriber.onNext(true)
    }
}
