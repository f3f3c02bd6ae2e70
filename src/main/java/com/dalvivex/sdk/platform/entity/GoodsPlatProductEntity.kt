/*
 * Holds one product entry from a goods list response, as Gson fills it from the snake_case JSON
 * keys named in each @SerializedName. Every property is a nullable var that defaults to null, so a
 * key missing from the JSON leaves that property null instead of failing. Callers therefore need
 * null checks on every property before use. The properties price, virtualCurrency,
 * deliveryFallback, consumable, vip and bp are each mapped into their own nested type.
 */
package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName

/**
 * 获取商品列表
 */
class GoodsPlatProductEntity(
    @SerializedName("icon_url")
    var iconUrl: String? = null,
    @SerializedName("goods_name")
    var goodsName: String? = null,
    @SerializedName("launch_start_time")
    var launchStartTime: String? = null,
    @SerializedName("price")
    var price: Price? = null,
    @SerializedName("virtual_currency")
    var virtualCurrency: VirtualCurrency? = null,
    @SerializedName("goods_id")
    var goodsId: String? = null,
    @SerializedName("no_discount_goods_id")
    var noDiscountGoodsId: String? = null,
    @SerializedName("official_goods_id")
    var officialGoodsId: String? = null,
    @SerializedName("purchase_eligible")
    var purchaseEligible: Boolean? = null, // 是否能购买
    @SerializedName("launch_end_time")
    var launchEndTime: String? = null,
    @SerializedName("goods_desc")
    var goodsDesc: String? = null,
    @SerializedName("goods_type")
    var goodsType: String? = null,
    @SerializedName("item_id")
    var itemId: String? = null,
    @SerializedName("purchase_ineligible_reason")
    var purchaseIneligibleReason: String? = null,
    @SerializedName("purchase_ineligible_code")
    var purchaseIneligibleCode: Int? = null,
    @SerializedName("level_min")
    var levelMin: Int? = null,
    @SerializedName("delivery_fallback")
    var deliveryFallback: DeliveryFallback? = null,
    @SerializedName("consumable")
    var consumable: Consumable? = null,
    @SerializedName("vip")
    var vip: Vip? = null,
    @SerializedName("bp")
    var bp: Bp? = null
) {

    // Builds a debug string holding every property. The order differs from the constructor,
    // because vip and bp come right after goodsType. A null property prints as "null", and nested
    // objects show whatever their own toString returns.
    override fun toString(): String {
        return "GoodsPlatProductEntity(iconUrl=$iconUrl, goodsName=$goodsName, launchStartTime=$launchStartTime, price=$price, virtualCurrency=$virtualCurrency, goodsId=$goodsId, noDiscountGoodsId=$noDiscountGoodsId, officialGoodsId=$officialGoodsId, purchaseEligible=$purchaseEligible, launchEndTime=$launchEndTime, goodsDesc=$goodsDesc, goodsType=$goodsType, vip=$vip, bp=$bp, itemId=$itemId, purchaseIneligibleReason=$purchaseIneligibleReason, purchaseIneligibleCode=$purchaseIneligibleCode, levelMin=$levelMin, deliveryFallback=$deliveryFallback, consumable=$consumable)"
    }
}
