package com.torvinor.forMDKOS.data

/**
 * What the game pays for: [amount] in hundredths of the [currency] unit, the game's product id and
 * order id, [foreignSerial] (the price tier), [encodeOrder] (the delivery notify URL), the
 * goods-platform order data and [expand] (the game's note on the order).
 */
data class PayData(
    val amount: Int,
    val gameProductId: String?,
    val productName: String?,
    val productDesc: String?,
    val expand: String?,
    val orderId: String?,
    val currency: String?,
    val foreignSerial: String,
    val encodeOrder: String?,
    val goodsPlat: String?,
    val bizMeta: String?
)
