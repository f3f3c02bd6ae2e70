package com.dalvivex.sdk.platform.common.utils

import com.android.billingclient.api.Purchase
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.landaren.combo.info.SDKInfo

/**
 * Builds and joins [GoogleOrder]s: the SDK's side comes from the server order, the store's side
 * from the purchase; each step of the pay flow checks here that the order holds what it needs.
 */
object GoogleOrderUtils {

    /** The SDK's side of an order, from the server's answer to create-order. */
    @JvmStatic
    fun input(entity: CreateOrderEntity): GoogleOrder = GoogleOrder().apply {
        orderNo = entity.orderNo
        productId = entity.productId
        productType = entity.productType
        currency = entity.currency
        amount = entity.amount
    }

    /** The store's side of an order, from a purchase. */
    @JvmStatic
    fun input(purchase: Purchase): GoogleOrder = GoogleOrder().apply {
        productId = purchase.skus.firstOrNull()
        googleOrderNo = purchase.orderId
        purchaseToken = purchase.purchaseToken
        originJson = purchase.originalJson
        signature = purchase.signature
    }

    /** Copies the store's side of [purchaseOrder] into [order]; the SDK's side stays. */
    @JvmStatic
    fun acquireGoogleApart(order: GoogleOrder, purchaseOrder: GoogleOrder) {
        order.googleOrderNo = purchaseOrder.googleOrderNo
        order.purchaseToken = purchaseOrder.purchaseToken
        order.originJson = purchaseOrder.originJson
        order.signature = purchaseOrder.signature
        if (order.productId.isNullOrEmpty()) order.productId = purchaseOrder.productId
    }

    /** Fills what [target] (a purchase) lacks of the SDK's side from [origin] (the saved order). */
    @JvmStatic
    fun acquire(target: GoogleOrder, origin: GoogleOrder) {
        if (target.orderNo.isNullOrEmpty()) target.orderNo = origin.orderNo
        if (target.productId.isNullOrEmpty()) target.productId = origin.productId
        if (target.productType.isNullOrEmpty()) target.productType = origin.productType
        if (target.currency.isNullOrEmpty()) target.currency = origin.currency
        if (target.amount.isNullOrEmpty()) target.amount = origin.amount
    }

    /** The price in hundredths of the currency unit, as the order server takes amounts. */
    @JvmStatic
    fun getRealAmount(details: ProductDetailCompat): Long = details.realAmount

    /**
     * In a cloud-game session, a purchase that no order of this client belongs to: the cloud-game
     * server made the order, so it is finished with the cloud-game components. Elsewhere such a
     * purchase is reissued by the default ones.
     */
    @JvmStatic
    fun isCloudGameOrder(order: GoogleOrder): Boolean =
        SDKInfo.isCloudGame() && order.orderNo.isNullOrEmpty() && !order.googleOrderNo.isNullOrEmpty()

    /** Acknowledging (consuming) needs only the store's token. */
    @JvmStatic
    fun isEnoughToAck(order: GoogleOrder): Boolean = !order.purchaseToken.isNullOrEmpty()

    /** Verifying needs both sides: the server order and the store's transaction and receipt. */
    @JvmStatic
    fun isEnoughToVerify(order: GoogleOrder): Boolean =
        !order.orderNo.isNullOrEmpty() && !order.googleOrderNo.isNullOrEmpty() && !order.originJson.isNullOrEmpty()

    /** Reissuing makes the order anew, so it needs only the store's transaction, product and receipt. */
    @JvmStatic
    fun isEnoughToReissue(order: GoogleOrder): Boolean =
        !order.googleOrderNo.isNullOrEmpty() && !order.productId.isNullOrEmpty() && !order.originJson.isNullOrEmpty()
}
