package com.dalvivex.sdk.platform.callback;

/**
 * End of the platform SDK's init. Init does not fail: when the config cannot be loaded the cached
 * one (or none) is used, and this still reports success.
 */
public interface InitCallback {
    void onSuccess();
}
