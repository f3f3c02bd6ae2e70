/*
 * Gson fills these fields from the snake_case keys of a login answer. toAccount then copies every
 * field into a fresh AccountEntity and stamps the login time from the device clock. Only uid and
 * token have setters, and seven fields have getters. isEmailVerify, identityCard, safeMobile and
 * the two tickets can be read only through the account that toAccount builds.
 */
package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/** The account part of a legacy login answer (password, token, third-party or reactivation). */
public class LoginEntity {
    @SerializedName("uid")
    private String uid;
    @SerializedName("token")
    private String token;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    @SerializedName("mobile")
    private String mobile;
    @SerializedName("area_code")
    private String areaCode;
    @SerializedName("country")
    private String country;
    @SerializedName("is_email_verify")
    private String isEmailVerify;
    @SerializedName("identity_card")
    private String identityCard;
    @SerializedName("safe_mobile")
    private String safeMobile;
    /** Action ticket of a deactivated account's reactivation. */
    @SerializedName("reactivate_ticket")
    private String reactivateTicket;
    /** Action ticket of a new-device grant. */
    @SerializedName("device_grant_ticket")
    private String deviceGrantTicket;

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getName() { return name; }
    public String getEmail() { return email; }
    public String getMobile() { return mobile; }
    public String getAreaCode() { return areaCode; }
    public String getCountry() { return country; }

    /** A new account entity holding these fields; type, login account and row id stay unset. */
    public AccountEntity toAccount() {
        // Each call builds a separate object, so changes to one result do not reach an earlier
        // one.
        AccountEntity a = new AccountEntity();
        a.setUid(uid);
        a.setToken(token);
        a.setName(name);
        a.setEmail(email);
        a.setMobile(mobile);
        a.setAreaCode(areaCode);
        a.setCountry(country);
        // The verify flag stays the string the server sent and is copied without conversion.
        a.setIsEmailVerify(isEmailVerify);
        a.setIdentityCard(identityCard);
        a.setSafeMobile(safeMobile);
        a.setReactivateTicket(reactivateTicket);
        a.setDeviceGrantTicket(deviceGrantTicket);
        // The login time is the moment toAccount runs, in milliseconds since the epoch, not a
        // value from the answer. Two calls on the same entity give two different times.
        a.setLoginTime(System.currentTimeMillis());
        return a;
    }

    @Override
    public String toString() {
        // Token, email, mobile and both tickets are left out, so logging this prints only uid,
        // name and country.
        return "LoginEntity(uid=" + uid + ", name=" + name + ", country=" + country + ")";
    }
}
