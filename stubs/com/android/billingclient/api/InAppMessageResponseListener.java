// Stand-in for the store billing library's InAppMessageResponseListener (com.android.billingclient.api).
package com.android.billingclient.api;

/** Answer to a request to show in-app messages. */
public interface InAppMessageResponseListener {
    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
