package com.dalvivex.sdk.platform.entity;

/**
 * One store purchase as the pay flow tracks it: the SDK's server order ({@code orderNo}) joined
 * with the store's order ({@code googleOrderNo}, token, receipt and its signature). Rows of it are
 * kept in the local order table until the server has verified them. {@code productType}: "0"/"1"
 * in-app, "2" subscription.
 */
public class GoogleOrder {
    private String orderNo;
    private String productId;
    private String productType;
    private String currency;
    private String amount;
    private String googleOrderNo;
    private String purchaseToken;
    private String originJson;
    private String signature;

    public String getOrderNo() { return orderNo; }
    public void setOrderNo(String orderNo) { this.orderNo = orderNo; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getProductType() { return productType; }
    public void setProductType(String productType) { this.productType = productType; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getGoogleOrderNo() { return googleOrderNo; }
    public void setGoogleOrderNo(String googleOrderNo) { this.googleOrderNo = googleOrderNo; }
    public String getPurchaseToken() { return purchaseToken; }
    public void setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; }
    public String getOriginJson() { return originJson; }
    public void setOriginJson(String originJson) { this.originJson = originJson; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }

    @Override
    public String toString() {
        return "GoogleOrder(orderNo=" + orderNo + ", productId=" + productId + ", productType=" + productType
                + ", currency=" + currency + ", amount=" + amount + ", googleOrderNo=" + googleOrderNo + ")";
    }
}
