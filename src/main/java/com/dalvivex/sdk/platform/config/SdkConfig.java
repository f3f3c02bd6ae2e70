package com.dalvivex.sdk.platform.config;

import com.dalvivex.sdk.platform.entity.AccountEntity;
import com.dalvivex.sdk.platform.entity.InitConfig;
import com.torvinor.openapi.ComboApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * State of the legacy platform SDK in one place: the signed-in account (and the one waiting on
 * an age gate, reactivation or device grant), the language sent to the account server, the init
 * config, the game's config and texts the game supplies per screen.
 */
public final class SdkConfig {
    private static final SdkConfig INSTANCE = new SdkConfig();

    private volatile AccountEntity currentAccountEntity;
    private volatile AccountEntity tempAccountEntity;
    private String lang;
    private InitConfig initConfig = new InitConfig();
    private final GameConfig gameConfig = new GameConfig();
    /** Texts the game overrides, keyed by the screen's class name. */
    private final Map<String, Map<String, String>> gameResource = new HashMap<>();
    private String fontsPath = "";
    private String accountId = "";
    private String accountType = "";
    private boolean deviceRemindShown;

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    public AccountEntity getCurrentAccountEntity() { return currentAccountEntity; }

    public void setCurrentAccountEntity(AccountEntity accountEntity) { this.currentAccountEntity = accountEntity; }

    /** Forgets the signed-in account. */
    public void clearCurrentAccountEntity() {
        clearCurrentAccountEntity(false);
    }

    /** Forgets the signed-in account, and with {@code clearTemp} the waiting one too. */
    public void clearCurrentAccountEntity(boolean clearTemp) {
        currentAccountEntity = null;
        deviceRemindShown = false;
        if (clearTemp) tempAccountEntity = null;
    }

    public AccountEntity getTempAccountEntity() { return tempAccountEntity; }

    public void setTempAccountEntity(AccountEntity accountEntity) { this.tempAccountEntity = accountEntity; }

    /** The language sent to the servers: the one set, else the game's, else the device's. */
    public String getLang() {
        if (lang != null && !lang.isEmpty()) return lang;
        if (!gameConfig.getLang().isEmpty()) return gameConfig.getLang();
        return Locale.getDefault().toLanguageTag().toLowerCase(Locale.ROOT);
    }

    public void setLang(String lang) { this.lang = lang; }

    public String getPackageName() {
        return ComboApplication.getContext() == null ? "" : ComboApplication.getContext().getPackageName();
    }

    public InitConfig getInitConfig() { return initConfig; }

    public void setInitConfig(InitConfig initConfig) { this.initConfig = initConfig == null ? new InitConfig() : initConfig; }

    public GameConfig getGameConfig() { return gameConfig; }

    public Map<String, Map<String, String>> getGameResource() { return gameResource; }

    public String getFontsPath() { return fontsPath; }

    public void setFontsPath(String fontsPath) { this.fontsPath = fontsPath == null ? "" : fontsPath; }

    /** Account id and type that the trackers attach to events. */
    public String getAccountId() { return accountId; }

    public void setAccountId(String accountId) { this.accountId = accountId == null ? "" : accountId; }

    public String getAccountType() { return accountType; }

    public void setAccountType(String accountType) { this.accountType = accountType == null ? "" : accountType; }

    public void clearTracerAccountInfo() {
        accountId = "";
        accountType = "";
    }

    /** Whether the new-device remind was shown for the signed-in account. */
    public boolean getDeviceRemindShown() { return deviceRemindShown; }

    public void setDeviceRemindShown(boolean shown) { this.deviceRemindShown = shown; }
}
