package com.dalvivex.sdk.platform.callback;

/** Result of binding a guest account to a real account. */
public interface BindCallback {
    void onSuccess(String guestId, String aid, String token);

    void onFailed(String msg);
}
