/*
 * Wraps the goods_list array of the response. A missing key leaves goodsList null, which is
 * distinct from an empty list.
 */
package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName

/**
 * 获取商品列表
 */
class GoodsPlatProductEntityResponse(
    @SerializedName("goods_list")
    var goodsList: List<GoodsPlatProductEntity>? = null
) {
    override fun toString(): String {
        return "GoodsPlatProductEntityResponse(goodsList=$goodsList)"
    }
}
