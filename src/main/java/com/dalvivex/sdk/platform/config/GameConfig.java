package com.dalvivex.sdk.platform.config;

/**
 * What the platform SDK knows of the game it runs in: its game key (game biz), the device id,
 * the player's region and role, and the game's language. The channel module fills it at init and
 * when the game reports its role.
 */
public class GameConfig {
    private String gameKey = "";
    private String deviceId = "";
    private String region = "";
    private String roleId = "";
    private String lang = "";

    public String getGameKey() { return gameKey; }
    public void setGameKey(String gameKey) { this.gameKey = gameKey == null ? "" : gameKey; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId == null ? "" : deviceId; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region == null ? "" : region; }
    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId == null ? "" : roleId; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang == null ? "" : lang; }

    @Override
    public String toString() {
        return "GameConfig(gameKey=" + gameKey + ", deviceId=" + deviceId + ", region=" + region
                + ", roleId=" + roleId + ", lang=" + lang + ")";
    }
}
