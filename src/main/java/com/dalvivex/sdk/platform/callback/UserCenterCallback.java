package com.dalvivex.sdk.platform.callback;

/** How the user centre was left ("User Close", "Switch Account", "Token Invalid"...). */
public interface UserCenterCallback {
    void onSuccess(String msg);

    /** The page's result when it is not a success code (code, message). */
    void onFailed(int code, String msg);
}
