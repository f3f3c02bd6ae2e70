/*
 * Holds the order answer that Gson fills. Its five fields match the first five of GoogleOrder,
 * which the pay flow uses to track the store purchase.
 */
package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/** Server order made before the store purchase; productType is set by the pay client, not the server. */
public class CreateOrderEntity {
    @SerializedName("order_no")
    private String orderNo;
    /**
     * The amount stays a string, so the server's text is kept exactly as sent, with no rounding or
     * number parsing.
     */
    @SerializedName("amount")
    private String amount;
    @SerializedName("currency")
    private String currency;
    @SerializedName("product_id")
    private String productId;
    /**
     * Although this field is mapped to "product_type", it stays null when the answer lacks that
     * key, and then the pay client sets it.
     */
    @SerializedName("product_type")
    private String productType;

    public String getOrderNo() { return orderNo; }
    public void setOrderNo(String orderNo) { this.orderNo = orderNo; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getProductType() { return productType; }
    public void setProductType(String productType) { this.productType = productType; }

    @Override
    public String toString() { return "CreateOrderEntity(" + "orderNo=" + orderNo + ", " + "amount=" + amount + ", " + "currency=" + currency + ", " + "productId=" + productId + ", " + "productType=" + productType + ")"; }
}
