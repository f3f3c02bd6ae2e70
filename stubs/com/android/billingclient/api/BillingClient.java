// Stand-in for the store billing library's BillingClient (com.android.billingclient.api); it always answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the local StoreCatalog instead of a store. Connecting always works; product queries
 * answer from the catalogue; owned purchases and history come from what a test put there. A billing
 * flow never buys anything: it ends with USER_CANCELED and no purchase, unless a test set
 * StoreCatalog.payNextFlowForTest. Answers reach the listeners
 * on the main thread, as the library does.
 */
public class BillingClient {

    /** Response codes of every billing call. */
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {}
    }

    /** Product types of the older sku calls. */
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {}
    }

    /** Product types. */
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    /** States of the connection to the store. */
    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;

        private ConnectionState() {}
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public boolean isReady() { return connectionState == ConnectionState.CONNECTED; }

    public int getConnectionState() { return connectionState; }

    public void startConnection(BillingClientStateListener listener) {
        if (connectionState == ConnectionState.CLOSED) {
            // A closed client cannot be reused; callers build a new one.
            post(() -> listener.onBillingSetupFinished(disconnected()));
            return;
        }
        // Goes straight to CONNECTED and answers OK without binding anything; the library is
        // CONNECTING while it binds the store's billing service.
        connectionState = ConnectionState.CONNECTED;
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() { connectionState = ConnectionState.CLOSED; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            // Answered from the local StoreCatalog, where the library asks the store.
            ProductDetails details = StoreCatalog.find(product.getProductId(), product.getProductType());
            if (details != null) found.add(details);
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> owned = StoreCatalog.purchasesOfType(StoreCatalog.ownedPurchases, params.getProductType());
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        List<Purchase> all = new ArrayList<>(StoreCatalog.ownedPurchases);
        all.addAll(StoreCatalog.consumedPurchases);
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            for (Purchase purchase : StoreCatalog.purchasesOfType(all, params.getProductType())) {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            }
        } catch (JSONException e) {
            post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.ERROR, e.getMessage()), null));
            return;
        }
        post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        // Ownership is judged from the local catalogue; the library leaves this to the store.
        Purchase purchase = StoreCatalog.ownedByToken(params.getPurchaseToken());
        if (purchase == null) {
            post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.")));
            return;
        }
        try {
            // Purchases are read-only, so the owned one is replaced by its acknowledged copy.
            JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
            int index = StoreCatalog.ownedPurchases.indexOf(purchase);
            if (index >= 0) StoreCatalog.ownedPurchases.set(index, new Purchase(json.toString(), purchase.getSignature()));
        } catch (JSONException e) {
            post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ERROR, e.getMessage())));
            return;
        }
        post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        if (!isReady()) {
            post(() -> listener.onConsumeResponse(disconnected(), token));
            return;
        }
        Purchase purchase = StoreCatalog.ownedByToken(token);
        if (purchase == null) {
            post(() -> listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user."), token));
            return;
        }
        // Consuming only moves the purchase between the catalogue's lists, so
        // queryPurchaseHistoryAsync still lists it; the library asks the store to consume it.
        StoreCatalog.ownedPurchases.remove(purchase);
        StoreCatalog.consumedPurchases.add(purchase);
        post(() -> listener.onConsumeResponse(result(BillingResponseCode.OK, ""), token));
    }

    /**
     * Starts a purchase. Errors are answered at once (and also to the purchases listener, as the
     * library does); otherwise the flow "opens" and the user is always reported to have cancelled.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launch;
        if (!isReady()) {
            launch = disconnected();
        } else {
            launch = result(BillingResponseCode.OK, "");
            for (String productId : params.getProductIds()) {
                if (!StoreCatalog.isKnown(productId)) {
                    launch = result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is unavailable for purchase.");
                } else if (StoreCatalog.owns(productId)) {
                    launch = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                }
            }
        }
        // Only a test can make a flow end paid (StoreCatalog.payNextFlowForTest).
        Purchase paid = launch.getResponseCode() == BillingResponseCode.OK
                ? StoreCatalog.takePaidFlow(params.getProductIds().get(0)) : null;
        BillingResult flowEnd = launch.getResponseCode() != BillingResponseCode.OK ? launch
                : paid != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.USER_CANCELED, "User canceled.");
        List<Purchase> bought = paid == null ? null : java.util.Collections.singletonList(paid);
        if (purchasesUpdatedListener != null) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(flowEnd, bought));
        }
        return launch;
    }

    /** There are never messages to show: answers NO_ACTION_NEEDED. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        if (!isReady()) return disconnected();
        post(() -> listener.onInAppMessageResponse(
                new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null)));
        return result(BillingResponseCode.OK, "");
    }

    private void post(Runnable runnable) { mainHandler.post(runnable); }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
        }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public Builder enablePendingPurchases() { this.pendingPurchasesEnabled = true; return this; }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchasesEnabled) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(listener);
        }
    }
}
