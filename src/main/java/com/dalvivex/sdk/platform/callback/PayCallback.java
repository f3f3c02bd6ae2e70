package com.dalvivex.sdk.platform.callback;

/** Result of one purchase, as the game receives it. */
public interface PayCallback {
    /** {@code orderNo}: the server's order number. */
    void onSuccess(String orderNo);

    void onFailed(int code, String orderNo, String msg);

    void onCancel(String msg);
}
