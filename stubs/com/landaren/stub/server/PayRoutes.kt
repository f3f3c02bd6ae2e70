// Stand-in for the order server (create order, verify receipt, first payment), the price-tier API, the goods server and the goods CDN.
package com.landaren.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Paths (relative to the stand-in's base URL; the settings' "accountApi" URL is the base itself,
 * "listGoods" is `<base>goods/listGoods`, "priceTierList" is `<base>pricetier/list`,
 * "listGoodsCDN" and "loadAllGoodsCDN" are `<base>goods-cdn`):
 * - POST order/create and order/create/v2 `{who, order:{amount, currency, goods_id, ...}, sign}`:
 *   a new order number per request, with the amount, currency, product, game, region and role uid of the body.
 * - POST order/verify `{txid[], order_no[], receipt, ...}`: verifies when every order number is one
 *   this server created (the store transaction ids come back as txids); otherwise retcode -1001.
 * - POST order/first-payment `{receipt, txid, goods_id, currency, amount, ...}`: creates the order
 *   for a store purchase that has none and returns its number with the txid.
 * - POST pricetier/list: the price tiers in [priceTiers].
 * - GET goods/listGoods `auth_key` (required), repeated `goods_id_list[]`, `goods_type_list[]`:
 *   the goods in [goods] (filtered by the lists when given); no auth_key gives retcode -1.
 * - GET goods-cdn/<gameBiz>_googleplay.json and goods-cdn/<gameBiz>_<region>_googleplay_<currency>_<lang>.json,
 *   registered by [publishCdn] for the settings a run uses: all goods ids, and the goods list.
 */
object PayRoutes {

    private val orderSeq = AtomicLong(1000)

    /** Orders this server created, by order number. */
    val orders = ConcurrentHashMap<String, JsonObject>()

    /** Goods-platform catalogue, as the server sends it (goods_id, no_discount_goods_id, goods_name, goods_type, price{...}). */
    val goods = JsonArray()

    /** Price tiers: `{tier_id, t_price:[{price, symbol, amount_display, country, currency}]}`. */
    val priceTiers = JsonArray()

    fun install() {
        StandInServer.route("POST", "order/create") { createOrder(it) }
        StandInServer.route("POST", "order/create/v2") { createOrder(it) }
        StandInServer.route("POST", "order/verify") { request ->
            val body = StandInServer.bodyJson(request)
            val orderNos = body.array("order_no").mapNotNull { it.takeUnless { e -> e.isJsonNull }?.asString }
            if (orderNos.isEmpty() || orderNos.any { !orders.containsKey(it) }) {
                StandInServer.envelope(-1001, "order not found")
            } else {
                StandInServer.ok(mapOf("txids" to body.array("txid").map { it.asString }))
            }
        }
        StandInServer.route("POST", "order/first-payment") { request ->
            val body = StandInServer.bodyJson(request)
            val txid = body.str("txid")
            if (txid.isEmpty() || body.str("receipt").isEmpty()) {
                StandInServer.envelope(-1002, "receipt missing")
            } else {
                val orderNo = newOrder(body.str("amount"), body.str("currency"), body.str("goods_id"))
                StandInServer.ok(mapOf("txid" to txid, "order_no" to orderNo))
            }
        }
        StandInServer.route("POST", "pricetier/list") { StandInServer.ok(JsonObject().apply { add("tiers", priceTiers) }) }
        StandInServer.route("GET", "goods/listGoods") { request ->
            val url = request.requestUrl
            if (url?.queryParameter("auth_key").isNullOrEmpty()) {
                StandInServer.envelope(-1, "auth_key missing")
            } else {
                val ids = url!!.queryParameterValues("goods_id_list[]").filterNotNull()
                val types = url.queryParameterValues("goods_type_list[]").filterNotNull()
                val list = JsonArray()
                goods.filter { g ->
                    val o = g.asJsonObject
                    (ids.isEmpty() || o.str("goods_id") in ids) && (types.isEmpty() || o.str("goods_type") in types)
                }.forEach { list.add(it) }
                StandInServer.ok(JsonObject().apply { add("goods_list", list) })
            }
        }
    }

    /** Serves the two CDN files of [gameBiz] / [region] / [currency] / [lang] from [goods]. */
    fun publishCdn(gameBiz: String, region: String, currency: String, lang: String) {
        StandInServer.route("GET", "goods-cdn/${gameBiz}_googleplay.json") {
            val all = JsonArray()
            goods.forEach { g ->
                all.add(JsonObject().apply {
                    addProperty("goods_id", g.asJsonObject.str("goods_id"))
                    addProperty("no_discount_goods_id", g.asJsonObject.str("no_discount_goods_id"))
                })
            }
            StandInServer.ok(JsonObject().apply { add("goods_list", all) })
        }
        StandInServer.route("GET", "goods-cdn/${gameBiz}_${region}_googleplay_${currency}_${lang}.json") {
            StandInServer.ok(JsonObject().apply { add("goods_list", goods) })
        }
    }

    private fun createOrder(request: RecordedRequest) = StandInServer.bodyJson(request).let { body ->
        val order = body.get("order")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val goodsId = order.str("goods_id")
        if (goodsId.isEmpty()) {
            StandInServer.envelope(-1003, "goods_id missing")
        } else {
            val orderNo = newOrder(order.str("amount"), order.str("currency"), goodsId)
            orders.getValue(orderNo).apply { listOf("game", "region", "uid").forEach { addProperty(it, order.str(it)) } }
            StandInServer.ok(mapOf(
                "order_no" to orderNo,
                "amount" to order.str("amount"),
                "currency" to order.str("currency"),
                "product_id" to goodsId,
                "product_type" to "1"
            ))
        }
    }

    private fun newOrder(amount: String, currency: String, goodsId: String): String {
        val orderNo = "ord" + orderSeq.incrementAndGet()
        orders[orderNo] = JsonObject().apply {
            addProperty("amount", amount)
            addProperty("currency", currency)
            addProperty("goods_id", goodsId)
        }
        return orderNo
    }

    private fun JsonObject.str(key: String): String =
        get(key)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""

    private fun JsonObject.array(key: String): List<JsonElement> =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList()
}
