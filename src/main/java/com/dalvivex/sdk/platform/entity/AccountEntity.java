package com.dalvivex.sdk.platform.entity;

import android.text.TextUtils;

import com.dalvivex.sdk.platform.common.utils.OSTools;
import com.dalvivex.sdk.platform.constants.Icon;
import com.google.gson.annotations.SerializedName;

/**
 * One account of the legacy login stack, as kept in the local account table and as the current
 * account. {@code type}: 1 mobile, 2 user name or email, 3 guest, 4/5/6 the social vendors
 * (gl/fb/tw), 20 community-app ticket, 24 login after register.
 */
public class AccountEntity {
    /** Row id in the local account table; 0 until saved. */
    private long id;
    @SerializedName("uid")
    private String uid;
    @SerializedName("token")
    private String token;
    private int type;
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
    /** What the user typed or was shown to sign in with (name, email, social nickname). */
    private String loginAccount;
    private long loginTime;
    private String thirdPartyToken;
    private long thirdPartyLoginTimestamp;
    private String googleName;
    private String facebookName;
    private String twitterName;
    /** Action ticket of a pending reactivation (comes with the login answer, never stored). */
    @SerializedName("reactivate_ticket")
    private String reactivateTicket;
    /** Action ticket of a pending new-device grant (comes with the login answer, never stored). */
    @SerializedName("device_grant_ticket")
    private String deviceGrantTicket;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getAreaCode() { return areaCode; }
    public void setAreaCode(String areaCode) { this.areaCode = areaCode; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getIsEmailVerify() { return isEmailVerify; }
    public void setIsEmailVerify(String isEmailVerify) { this.isEmailVerify = isEmailVerify; }
    public String getIdentityCard() { return identityCard; }
    public void setIdentityCard(String identityCard) { this.identityCard = identityCard; }
    public String getSafeMobile() { return safeMobile; }
    public void setSafeMobile(String safeMobile) { this.safeMobile = safeMobile; }
    public String getLoginAccount() { return loginAccount; }
    public void setLoginAccount(String loginAccount) { this.loginAccount = loginAccount; }
    public long getLoginTime() { return loginTime; }
    public void setLoginTime(long loginTime) { this.loginTime = loginTime; }
    public String getThirdPartyToken() { return thirdPartyToken; }
    public void setThirdPartyToken(String thirdPartyToken) { this.thirdPartyToken = thirdPartyToken; }
    public long getThirdPartyLoginTimestamp() { return thirdPartyLoginTimestamp; }
    public void setThirdPartyLoginTimestamp(long thirdPartyLoginTimestamp) { this.thirdPartyLoginTimestamp = thirdPartyLoginTimestamp; }
    public String getGoogleName() { return googleName; }
    public void setGoogleName(String googleName) { this.googleName = googleName; }
    public String getFacebookName() { return facebookName; }
    public void setFacebookName(String facebookName) { this.facebookName = facebookName; }
    public String getTwitterName() { return twitterName; }
    public void setTwitterName(String twitterName) { this.twitterName = twitterName; }
    public String getReactivateTicket() { return reactivateTicket; }
    public void setReactivateTicket(String reactivateTicket) { this.reactivateTicket = reactivateTicket; }
    public String getDeviceGrantTicket() { return deviceGrantTicket; }
    public void setDeviceGrantTicket(String deviceGrantTicket) { this.deviceGrantTicket = deviceGrantTicket; }

    public String getNotNullEmail() { return email == null ? "" : email; }
    public String getNotNullMobile() { return mobile == null ? "" : mobile; }
    public String getNotNullIdentityCard() { return identityCard == null ? "" : identityCard; }
    public String getNotNullEmailVerify() { return isEmailVerify == null ? "" : isEmailVerify; }

    /**
     * The name shown for this account in lists and tips: the login account, else email, name,
     * mobile. With {@code mask} an email keeps the first two letters of its local part and a
     * mobile number its last four digits.
     */
    public String getTipsAccount(boolean mask) {
        if (type == 3) {
            return TextUtils.isEmpty(loginAccount) ? OSTools.getString("guest_account") : loginAccount;
        }
        String shown = firstNonEmpty(loginAccount, email, name, mobile);
        if (!mask || shown.isEmpty() || (type >= 4 && type <= 6)) return shown;
        int at = shown.indexOf('@');
        if (at > 0) {
            String local = shown.substring(0, at);
            String keep = local.length() <= 2 ? local.substring(0, 1) : local.substring(0, 2);
            return keep + "****" + shown.substring(at);
        }
        if (shown.equals(mobile) && shown.length() > 4) {
            return "****" + shown.substring(shown.length() - 4);
        }
        return shown;
    }

    /** The masked form of {@link #getTipsAccount(boolean)}. */
    public String getTipsAccount() {
        return getTipsAccount(true);
    }

    /**
     * Icon of the way this account signs in: guest, email (a user-name or email account whose
     * login name is an email), or a social vendor; "" for other accounts (user names, mobile).
     */
    public String getIcon() {
        switch (type) {
            case 2: return loginAccount != null && loginAccount.contains("@") ? Icon.getIconPath(Icon.SKIN_LOGIN_METHOD_EMAIL) : "";
            case 3: return Icon.getIconPath(Icon.SKIN_LOGIN_METHOD_GUEST);
            case 4: return Icon.getIconPath(Icon.SKIN_LOGIN_METHOD_GOOGLE);
            case 5: return Icon.getIconPath(Icon.SKIN_LOGIN_METHOD_FACEBOOK);
            case 6: return Icon.getIconPath(Icon.SKIN_LOGIN_METHOD_TWITTER);
            default: return "";
        }
    }

    /** The login method label shown under the account name (the social vendor or "guest"). */
    public String getLoginNotice() {
        switch (type) {
            case 3: return OSTools.getString("guest");
            case 4: return OSTools.getString("Google");
            case 5: return OSTools.getString("facebook");
            case 6: return OSTools.getString("twitter");
            default: return "";
        }
    }

    private static String firstNonEmpty(String... values) {
        for (String v : values) {
            if (!TextUtils.isEmpty(v)) return v;
        }
        return "";
    }

    @Override
    public String toString() {
        return "AccountEntity(id=" + id + ", uid=" + uid + ", type=" + type + ", loginAccount=" + loginAccount
                + ", country=" + country + ", loginTime=" + loginTime + ")";
    }
}
