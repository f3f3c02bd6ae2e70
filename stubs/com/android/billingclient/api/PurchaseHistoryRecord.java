// Stand-in for the store billing library's PurchaseHistoryRecord (com.android.billingclient.api).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The latest purchase of a product, owned or consumed, read from its JSON. */
public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    public ArrayList<String> getSkus() { return Purchase.productIds(json); }

    public List<String> getProducts() { return Purchase.productIds(json); }

    public long getPurchaseTime() { return json.optLong("purchaseTime"); }

    public String getPurchaseToken() { return json.optString("token", json.optString("purchaseToken")); }

    public int getQuantity() { return json.optInt("quantity", 1); }

    public String getDeveloperPayload() { return json.optString("developerPayload"); }

    @Override
    public String toString() { return "PurchaseHistoryRecord. Json: " + originalJson; }
}
