package com.dalvivex.sdk.platform.common.db.dao

import com.dalvivex.sdk.platform.entity.GoogleOrder

/** Store orders kept until the server has verified them, keyed by the store's order number. */
interface GoogleOrderDao {
    fun replaceOrder(order: GoogleOrder)

    fun deleteOrderByProductId(productId: String?)

    fun deleteOrderByGoodleOrderId(googleOrderNo: String?)

    /** "0"/"1" in-app, "2" subscription. */
    fun getAllOrderByProductType(productType: String): List<GoogleOrder>
}
