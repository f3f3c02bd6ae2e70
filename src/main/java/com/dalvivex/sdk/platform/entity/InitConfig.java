package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Client configuration that the init call ({@code loadConfig}) returns: which logins are offered,
 * whether the age gate is on, the analytics switches and the rating badge's position.
 */
public class InitConfig {
    @SerializedName("guest")
    private boolean guest;
    /** Comma-separated social login codes, e.g. "gl,fb,tw". */
    @SerializedName("thirdparty")
    private String thirdparty;
    @SerializedName("enable_age_gate")
    private boolean enableAgeGate;
    @SerializedName("firebase_blacklist_devices_switch")
    private boolean firebaseBlacklistDevicesSwitch;
    @SerializedName("firebase_blacklist_devices_version")
    private String firebaseBlacklistDevicesVersion;
    @SerializedName("fetch_instance_id")
    private boolean fetchFirebaseInstanceId;
    /** Badge position, as percentages of the screen width and height. */
    @SerializedName("logo_width")
    private int logoWidth;
    @SerializedName("logo_height")
    private int logoHeight;

    public boolean supportGuestLogin() { return guest; }

    public boolean supportAgeGate() { return enableAgeGate; }

    /** The social login codes, blanks dropped; empty when none is configured. */
    public List<String> supportOtherLogin() {
        List<String> list = new ArrayList<>();
        if (thirdparty == null) return list;
        for (String s : Arrays.asList(thirdparty.split(","))) {
            if (!s.trim().isEmpty()) list.add(s.trim());
        }
        return list;
    }

    public boolean getFirebaseBlacklistDevicesSwitch() { return firebaseBlacklistDevicesSwitch; }
    public String getFirebaseBlacklistDevicesVersion() { return firebaseBlacklistDevicesVersion; }
    public boolean getFetchFirebaseInstanceId() { return fetchFirebaseInstanceId; }
    public int getLogoWidth() { return logoWidth; }
    public int getLogoHeight() { return logoHeight; }

    public void setGuest(boolean guest) { this.guest = guest; }
    public void setThirdparty(String thirdparty) { this.thirdparty = thirdparty; }
    public void setEnableAgeGate(boolean enableAgeGate) { this.enableAgeGate = enableAgeGate; }

    @Override
    public String toString() {
        return "InitConfig(guest=" + guest + ", thirdparty=" + thirdparty + ", enableAgeGate=" + enableAgeGate
                + ", fetchInstanceId=" + fetchFirebaseInstanceId + ", logo=" + logoWidth + "x" + logoHeight + ")";
    }
}
