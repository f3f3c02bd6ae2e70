package com.landaren.combo.info;

/**
 * The environment the SDK talks to: its number and the app's id and key there. Java, so that
 * callers may read it as properties (env, appId) or through getters (getEnv()).
 */
public final class EnvInfo {
    private final int env;
    private final int appId;
    private final String appKey;

    public EnvInfo(int env, int appId, String appKey) {
        this.env = env;
        this.appId = appId;
        this.appKey = appKey;
    }

    public int getEnv() {
        return env;
    }

    public int getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }
}
