package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/** Receipt-verification answer: the store transaction ids that the server accepted. */
public class PayVerifyEntity {
    @SerializedName("txids")
    private java.util.List<String> txids;

    public java.util.List<String> getTxids() { return txids; }
    public void setTxids(java.util.List<String> txids) { this.txids = txids; }

    @Override
    public String toString() { return "PayVerifyEntity(" + "txids=" + txids + ")"; }
}
