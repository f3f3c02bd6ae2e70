package com.dalvivex.sdk.platform.module.pay.action

import android.app.Activity
import com.dalvivex.sdk.platform.callback.PayCallback
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.landaRen.support.utils.LogUtils

/**
 * One purchase: what is bought (filled from the game's pay data, then from the store's listing),
 * the flow that buys it ([startPayFlow], run by the pay proxy in its host screen) and the game's
 * [callback], which gets exactly one result through [onSuccess], [onCancel] or [onFailure].
 */
abstract class AbstractPayClient {

    /** Price in hundredths of the currency unit. */
    var amount: Int = 0
    var productName: String? = null
    var productId: String? = null
    var productDesc: String? = null
    var currency: String? = null

    /** The game's own order id. */
    var orderId: String? = null
    var notifyUrl: String? = null
    var goodsPlat: String? = null
    var bizMeta: String? = null
    var expend: String? = null

    /** "1": a one-time (consumable) product; anything else: a subscription. */
    var productType: String = "1"

    var callback: PayCallback? = null

    /** Reports the steps of this purchase. */
    val dataReportClient = BusinessDataReportClient()

    abstract fun startPayFlow(activity: Activity, payModel: PayModel)

    /** The pay type this client reports to the tracker. */
    abstract fun getTrackPayType(): Int

    /** Adds what is bought to every later report of this purchase. */
    fun addBaseReportData() {
        dataReportClient.setData(
            "product_id" to productId,
            "product_type" to productType,
            "amount" to amount,
            "currency" to currency,
            "game_order_id" to orderId
        )
    }

    fun onSuccess(orderNo: String) {
        callback?.onSuccess(orderNo)
    }

    fun onCancel(msg: String?) {
        callback?.onCancel(msg.orEmpty())
    }

    /** [errMsg]: what the player is told; [msg]: the error's own text, logged; [code]: the server's code or -999. */
    fun onFailure(errMsg: String?, msg: String?, code: Int) {
        LogUtils.e("pay failed ($code): $msg")
        callback?.onFailed(code, orderId.orEmpty(), if (errMsg.isNullOrEmpty()) msg.orEmpty() else errMsg)
    }

    /** The text for the player of a failed purchase: the error's message, or a generic one. */
    fun getErrMsg(throwable: Throwable?): String =
        throwable?.message?.takeIf { it.isNotEmpty() } ?: "pay failed"
}
