package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName

/**
 * 获取商品列表
 */
class GoodsPlatProductParam(
    @SerializedName("currency")
    val currency: String? = null,
    @SerializedName("auth_key")
    val authKey: String? = null,
    @SerializedName("auth_version")
    val authVersion: String? = null,
    @SerializedName("goods_id_list")
    val goodsIdList: List<String>? = null,
    @SerializedName("goods_type_list")
    val goodsTypeList: List<String>? = null
)
