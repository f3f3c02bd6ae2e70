/*
 * Wraps the goods list that Gson fills from the catalogue answer.
 */
package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/** Goods-platform catalogue of all goods ids. */
public class InitAllGoodsEntityResponse {
    /**
     * Null, not empty, when the answer has no goods_list key.
     */
    @SerializedName("goods_list")
    private java.util.List<InitAllGoodsEntity> goodsList;

    public java.util.List<InitAllGoodsEntity> getGoodsList() { return goodsList; }
    public void setGoodsList(java.util.List<InitAllGoodsEntity> goodsList) { this.goodsList = goodsList; }

    @Override
    public String toString() { return "InitAllGoodsEntityResponse(" + "goodsList=" + goodsList + ")"; }
}
