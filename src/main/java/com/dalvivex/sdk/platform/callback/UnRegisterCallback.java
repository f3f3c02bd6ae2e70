package com.dalvivex.sdk.platform.callback;

/** Result of deleting the account on the server. */
public interface UnRegisterCallback {
    void onSuccess();

    default void onFailed(int code, String msg) {
    }
}
