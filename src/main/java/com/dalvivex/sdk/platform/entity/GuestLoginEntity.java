/*
 * Holds the guest login answer that Gson fills, readable only through getters. obtainGuest turns
 * it into the AccountEntity that the login stack keeps.
 */
package com.dalvivex.sdk.platform.entity;

import com.dalvivex.sdk.platform.common.utils.OSTools;
import com.google.gson.annotations.SerializedName;

/** Answer to a guest login: the guest id, its token and country. */
public class GuestLoginEntity {
    @SerializedName("guest_id")
    private String guestId;
    @SerializedName("token")
    private String token;
    @SerializedName("country")
    private String country;
    /**
     * False when the answer lacks the key.
     */
    @SerializedName("is_new_register")
    private boolean newRegister;

    public String getGuestId() { return guestId; }
    public String getToken() { return token; }
    public String getCountry() { return country; }
    public boolean isNewRegister() { return newRegister; }

    /** The guest as an account entity (type 3), logged in now. */
    public AccountEntity obtainGuest() {
        // The id stays 0, which marks the account as unsaved until the account table stores it.
        AccountEntity a = new AccountEntity();
        a.setType(3);
        a.setUid(guestId);
        a.setToken(token);
        a.setCountry(country);
        a.setLoginAccount(OSTools.getString("guest_account"));
        // The login time is in milliseconds since the epoch.
        a.setLoginTime(System.currentTimeMillis());
        return a;
    }

    @Override
    public String toString() {
        // The token is left out of this string.
        return "GuestLoginEntity(guestId=" + guestId + ", country=" + country + ", newRegister=" + newRegister + ")";
    }
}
