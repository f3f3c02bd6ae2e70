/*
 * Holds one goods-list entry that Gson fills. The getters and setters only read and write its two
 * ids.
 */
package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/** One goods id of the goods-platform catalogue with its no-discount twin. */
public class InitAllGoodsEntity {
    @SerializedName("goods_id")
    private String goodsId;
    /**
     * Null when the entry has no no_discount_goods_id key.
     */
    @SerializedName("no_discount_goods_id")
    private String noDiscountGoodsId;

    public String getGoodsId() { return goodsId; }
    public void setGoodsId(String goodsId) { this.goodsId = goodsId; }
    public String getNoDiscountGoodsId() { return noDiscountGoodsId; }
    public void setNoDiscountGoodsId(String noDiscountGoodsId) { this.noDiscountGoodsId = noDiscountGoodsId; }

    @Override
    public String toString() { return "InitAllGoodsEntity(" + "goodsId=" + goodsId + ", " + "noDiscountGoodsId=" + noDiscountGoodsId + ")"; }
}
