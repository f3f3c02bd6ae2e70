package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/** Answer to a first-payment (reissue) call: the transaction and the order it was matched to. */
public class FirstPaymentEntity {
    @SerializedName("txid")
    private String txid;
    @SerializedName("order_no")
    private String orderNo;

    public String getTxid() { return txid; }
    public void setTxid(String txid) { this.txid = txid; }
    public String getOrderNo() { return orderNo; }
    public void setOrderNo(String orderNo) { this.orderNo = orderNo; }

    @Override
    public String toString() { return "FirstPaymentEntity(" + "txid=" + txid + ", " + "orderNo=" + orderNo + ")"; }
}
