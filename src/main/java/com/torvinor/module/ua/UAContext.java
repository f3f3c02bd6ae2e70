package com.torvinor.module.ua;

import com.landaren.combo.config.ConfigCenter;
import com.landaren.combo.info.SDKInfo;

/**
 * The user-agreement module's settings for the current run: environment, page language and the
 * app id whose agreement is shown. Java statics, because callers read both {@code UAContext.appId}
 * and {@code UAContext.getAppId()}.
 */
public final class UAContext {
    public static int env = 0;
    public static String language = "en-us";
    public static String appId = "";

    private UAContext() {
    }

    public static void setEnv(int value) {
        env = value;
    }

    public static void setLanguage(String value) {
        language = value;
    }

    public static void setAppId(String value) {
        appId = value == null ? "" : value;
    }

    public static String getAppId() {
        return appId;
    }

    /** The channel's version string, which the agreement page takes as the game version ("" when unset). */
    public static String getChannelId() {
        return SDKInfo.INSTANCE.getChannelVersion();
    }

    /** The game biz of the current environment. */
    public static String getGameBiz() {
        return ConfigCenter.INSTANCE.currentConfig().getGameBiz();
    }
}
