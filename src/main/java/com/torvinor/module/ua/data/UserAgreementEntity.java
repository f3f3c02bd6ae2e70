package com.torvinor.module.ua.data;

import com.google.gson.annotations.SerializedName;

/**
 * One version of the user agreement: the app it belongs to, its language and its version
 * (major.minimum). A major change means the user must accept again.
 */
public class UserAgreementEntity {
    @SerializedName("app_id")
    private long appid;
    @SerializedName("language")
    private String language = "";
    @SerializedName("major")
    private long major;
    @SerializedName("minimum")
    private long minimum;

    public long getAppid() {
        return appid;
    }

    public void setAppid(long appid) {
        this.appid = appid;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public long getMajor() {
        return major;
    }

    public void setMajor(long major) {
        this.major = major;
    }

    public long getMinimum() {
        return minimum;
    }

    public void setMinimum(long minimum) {
        this.minimum = minimum;
    }

    @Override
    public String toString() {
        return "UserAgreementEntity(appid=" + appid + ", language=" + language + ", major=" + major
                + ", minimum=" + minimum + ")";
    }
}
