/*
 * Gson target that wraps the account with flags telling the caller which step must come next. When
 * a boolean key is absent it stays false, and a missing "account" leaves getAccount null.
 */
package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/** Answer to a legacy login, token check or reactivation: the account and what must follow. */
public class PhoneLoginEntity {
    @SerializedName("account")
    private LoginEntity account;
    @SerializedName("reactivate_required")
    private boolean reactivateRequired;
    @SerializedName("device_grant_required")
    private boolean deviceGrantRequired;
    @SerializedName("realname_operation")
    private String realNameOperation;

    public LoginEntity getAccount() { return account; }
    public void setAccount(LoginEntity account) { this.account = account; }
    public boolean isReactivateRequired() { return reactivateRequired; }
    public boolean isDeviceGrantRequired() { return deviceGrantRequired; }
    /**
     * The test is an exact, case-sensitive string match. A null or any other operation value gives
     * false.
     */
    public boolean isVnRealNameRequired() { return "VNRealname".equals(realNameOperation); }

    @Override
    public String toString() {
        return "PhoneLoginEntity(account=" + account + ", reactivateRequired=" + reactivateRequired
                + ", deviceGrantRequired=" + deviceGrantRequired + ", realNameOperation=" + realNameOperation + ")";
    }
}
