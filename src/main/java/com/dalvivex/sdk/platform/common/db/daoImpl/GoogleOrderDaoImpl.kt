/*
 * Keeps store orders in the order table, removes them by product id or by store order number, and
 * lists them by product type. A write replaces the whole row that has the same store order number.
 * Each method asks PlatformDbHelper for the shared helper on every call, so it follows a reset of
 * that helper.
 */
package com.dalvivex.sdk.platform.common.db.daoImpl

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.dalvivex.sdk.platform.common.db.PlatformDbHelper
import com.dalvivex.sdk.platform.common.db.dao.GoogleOrderDao
import com.dalvivex.sdk.platform.entity.GoogleOrder

/** [GoogleOrderDao] over the platform SQLite database. */
class GoogleOrderDaoImpl : GoogleOrderDao {
    private val helper get() = PlatformDbHelper.get()

    /** An order without a store order number cannot be kept (it is the key). */
    override fun replaceOrder(order: GoogleOrder) {
        if (order.googleOrderNo.isNullOrEmpty()) return
        val values = ContentValues().apply {
            put("google_order_no", order.googleOrderNo)
            put("order_no", order.orderNo)
            put("product_id", order.productId)
            put("product_type", order.productType)
            put("currency", order.currency)
            put("amount", order.amount)
            put("purchase_token", order.purchaseToken)
            put("origin_json", order.originJson)
            put("signature", order.signature)
        }
        // CONFLICT_REPLACE removes the row that has the same store order number and inserts the
        // new values. Saving an order twice leaves one row holding the latest fields.
        helper.writableDatabase.insertWithOnConflict(
            PlatformDbHelper.ORDER, null, values, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    override fun deleteOrderByProductId(productId: String?) {
        // A null id returns without touching the table; otherwise every row of that product goes,
        // whatever its store order number.
        if (productId == null) return
        helper.writableDatabase.delete(PlatformDbHelper.ORDER, "product_id = ?", arrayOf(productId))
    }

    override fun deleteOrderByGoodleOrderId(googleOrderNo: String?) {
        if (googleOrderNo == null) return
        // Removes at most one row, since the store order number is the primary key.
        helper.writableDatabase.delete(PlatformDbHelper.ORDER, "google_order_no = ?", arrayOf(googleOrderNo))
    }

    override fun getAllOrderByProductType(productType: String): List<GoogleOrder> {
        // No sort order is given, so the rows come back in whatever order SQLite returns them.
        helper.readableDatabase.query(
            PlatformDbHelper.ORDER, null, "product_type = ?", arrayOf(productType), null, null, null
        ).use { c ->
            val list = ArrayList<GoogleOrder>(c.count)
            while (c.moveToNext()) {
                list.add(GoogleOrder().apply {
                    // Each column is read back as text, the way the row was written.
                    googleOrderNo = c.getString(c.getColumnIndexOrThrow("google_order_no"))
                    orderNo = c.getString(c.getColumnIndexOrThrow("order_no"))
                    productId = c.getString(c.getColumnIndexOrThrow("product_id"))
                    this.productType = c.getString(c.getColumnIndexOrThrow("product_type"))
                    currency = c.getString(c.getColumnIndexOrThrow("currency"))
                    amount = c.getString(c.getColumnIndexOrThrow("amount"))
                    purchaseToken = c.getString(c.getColumnIndexOrThrow("purchase_token"))
                    originJson = c.getString(c.getColumnIndexOrThrow("origin_json"))
                    signature = c.getString(c.getColumnIndexOrThrow("signature"))
                })
            }
            return list
        }
    }
}
