// Stand-in for the store's product catalogue and its record of what this user owns (no real store is reached).
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The products that the stand-in BillingClient can describe, and the purchases it reports as owned.
 * Nothing here ever buys: ownedPurchases starts empty and only a test adds to it.
 */
public final class StoreCatalog {
    private static final Map<String, ProductDetails> products = new ConcurrentHashMap<>();

    /** Purchases the user owns now (not yet consumed). Starts empty; tests put purchases here. */
    public static final List<Purchase> ownedPurchases = new CopyOnWriteArrayList<>();

    /**
     * Test seam, off by default and set only by test code: the next billing flow of a known product
     * ends paid, once (the purchase becomes owned). Without it every flow ends cancelled.
     */
    public static volatile boolean payNextFlowForTest = false;

    private static final AtomicInteger paidSeq = new AtomicInteger();

    /** Purchases consumed through BillingClient.consumeAsync; they stay in the history. */
    static final List<Purchase> consumedPurchases = new CopyOnWriteArrayList<>();

    private StoreCatalog() {}

    /** Registers a one-time product; the formatted price is made from the amount and currency. */
    public static void register(String productId, String title, long priceAmountMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        String formattedPrice = format.format(BigDecimal.valueOf(priceAmountMicros, 6));
        products.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP, title, title,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, currencyCode)));
    }

    /** Forgets every product and purchase. */
    public static void clear() {
        payNextFlowForTest = false;
        products.clear();
        ownedPurchases.clear();
        consumedPurchases.clear();
    }

    /** Takes the test seam: when a test asked for it, {@code productId} is bought and its purchase returned. */
    static Purchase takePaidFlow(String productId) {
        if (!payNextFlowForTest) return null;
        payNextFlowForTest = false;
        int n = paidSeq.incrementAndGet();
        try {
            Purchase purchase = new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"test-token-" + n
                    + "\",\"orderId\":\"GPA.test-" + n + "\",\"purchaseState\":1,\"acknowledged\":false}", "test-sig");
            ownedPurchases.add(purchase);
            return purchase;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static ProductDetails find(String productId, String productType) {
        ProductDetails details = products.get(productId);
        return details != null && details.getProductType().equals(productType) ? details : null;
    }

    static boolean isKnown(String productId) {
        return products.containsKey(productId);
    }

    /** Purchases of a product type; products the catalogue does not hold count as one-time. */
    static List<Purchase> purchasesOfType(List<Purchase> purchases, String productType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : purchases) {
            List<String> ids = purchase.getProducts();
            ProductDetails details = ids.isEmpty() ? null : products.get(ids.get(0));
            String type = details == null ? BillingClient.ProductType.INAPP : details.getProductType();
            if (type.equals(productType)) result.add(purchase);
        }
        return result;
    }

    static Purchase ownedByToken(String purchaseToken) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        }
        return null;
    }

    static boolean owns(String productId) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getProducts().contains(productId)) return true;
        }
        return false;
    }
}
