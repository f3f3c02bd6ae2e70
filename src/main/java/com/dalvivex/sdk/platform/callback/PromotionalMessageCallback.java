package com.dalvivex.sdk.platform.callback;

/** Result of showing the store's promotional message. */
public interface PromotionalMessageCallback {
    void onSuccess(String msg);

    void onError(String msg);
}
