/*
 * Starts the account SDK with the current settings' URLs and the bundled passport config, then
 * builds one PassportPlatformOSModule and gives that same instance to the local field,
 * ModulesManager and ComboInternal. When the config carries A/B settings, it also asks the A/B
 * server. The module forwards each call to one of the account SDK's managers, except that password
 * and third-party sign-ins first pass through ThirdPartyLinking. isEnabled is worked out again on
 * every read, so an A/B answer that arrives after install can still turn the passport stack on.
 * install must run before anything reaches the module, because the field stays null until then.
 */
package com.torvinor.module.passport.platform.os

import android.content.Context
import com.torvinor.module.passport.platform.os.abtest.ABLoginTypeConfigEntity
import com.torvinor.module.passport.platform.os.abtest.ABTestHandler
import com.torvinor.module.passport.platform.os.combo.config.ComboConfigHandler
import com.torvinor.module.passport.platform.os.entities.ComboABTestConfigEntity
import com.torvinor.module.passport.platform.os.entities.ComboConfigEntity
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.framework.ModulesManager
import com.landaren.combo.interf.IPassportPlatformInternal
import com.landaren.platform.account.oversea.sdk.SignOutStrategy
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.TorvoVexNonUI
import com.landaren.platform.account.oversea.sdk.TorvoVexProducts
import com.landaren.platform.account.oversea.sdk.WebviewTheme
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistory
import com.landaren.platform.account.oversea.sdk.manager.AccountManager
import com.landaren.platform.account.oversea.sdk.manager.AgeGateManager
import com.landaren.platform.account.oversea.sdk.manager.LoginManager
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.SignInManager
import com.landaren.platform.account.oversea.sdk.manager.TokenManager
import com.landaren.platform.account.oversea.sdk.manager.callback.*

/**
 * The "passport-os" module: the account SDK joined to the platform layer. [install] starts the
 * account SDK with the URLs from the settings and registers the module with ModulesManager.
 */
object PassportPlatformOSHandler {

    /** Settings keys (ConfigCenter `urls`) of the passport servers. */
    const val URL_API = "passportApi"
    const val URL_BOX = "passportBox"
    const val URL_STATIC_CONFIG = "passportStaticConfig"
    const val URL_DATA_UPLOAD = "passportDataUpload"
    const val URL_WEB = "passportWeb"

    // Set only by install, so a second install replaces it, and isEnableInternal reports only
    // whether it is null.
    private var module: PassportPlatformOSModule? = null

    /** Whether the module is installed, i.e. passport logging goes to the SDK's log as well. */
    fun isEnableInternal(): Boolean = module != null

    /**
     * Starts the account SDK and registers the module under "passport-os". [enabled] forces the
     * passport login stack on; otherwise the bundled config's `default_passport` or the A/B login
     * type decides.
     */
    fun install(context: Context, webHelper: IPassportOSWebHelper, enabled: Boolean? = null) {
        // Both values are read once here, so a later settings change reaches neither the SDK nor
        // the comboConfig the module keeps.
        val env = ConfigCenter.currentConfig()
        // This may be null: product and theme then fall back to DEFAULT and LIGHT, no A/B fetch
        // starts, and isEnabled rests on forcedEnabled or an A/B login type alone.
        val comboConfig = ComboConfigHandler.analyzeComboTorvoVexConfig()
        TorvoVexNonUI.init(
            context,
            TorvoVexNonUI.Urls(
                env.url(URL_API), env.url(URL_BOX), env.url(URL_STATIC_CONFIG),
                env.url(URL_DATA_UPLOAD), env.url(URL_WEB)
            ),
            appId = env.passportAppId,
            appVersion = context.packageManager.runCatching {
                // runCatching turns a failed package lookup into null, and the elvis turns that or
                // a null versionName into an empty string.
                getPackageInfo(context.packageName, 0).versionName
            }.getOrNull() ?: "",
            gameBiz = env.gameBiz,
            languageCode = "en",
            env = env.passportEnv.toString(),
            product = comboConfig?.product ?: TorvoVexProducts.DEFAULT,
            theme = comboConfig?.theme ?: WebviewTheme.LIGHT,
        )
        // The application context is kept because this object holds the module, so no activity
        // stays referenced through it; the fallback covers a null applicationContext.
        val m = PassportPlatformOSModule(context.applicationContext ?: context, webHelper, comboConfig, enabled)
        module = m
        // The factory returns the same instance on every call, so the registry, ComboInternal and
        // this object share one module.
        ModulesManager.registerModule("passport-os") { m }
        ComboInternal.passportPlatform = m
        // This runs after the module is registered, so the login type stored from the answer is
        // seen by the module's isEnabled on its next read.
        comboConfig?.abTestConfig?.let { fetchABTests(it, TorvoVexInfo.deviceID) }
    }

    /**
     * Asks the A/B server for this device's scenes: the user-centre and microblog sign-in types,
     * and the login type that turns the passport stack on (kept by [ABTestHandler]).
     */
    @Suppress("DEPRECATION")
    private fun fetchABTests(ab: ComboABTestConfigEntity, deviceId: String) {
        ABTestHandler.fetchABTestFromServer(ab, deviceId)
        // With an empty login scene id this returns early, so no login type is stored and
        // isEnabled depends only on forcedEnabled and defaultPassport.
        val loginScene = ab.sceneIds.loginTypeSceneId.takeIf { it.isNotEmpty() } ?: return
        // porteOpen true stores PORTE and false stores COMBO; either answer replaces any entity
        // stored before.
        ABTestHandler.fetchABTestFromServer(ab.appId, ab.appKey, deviceId, sceneId = loginScene) { _, porteOpen ->
            ABTestHandler.loginTypeConfigEntity = ABLoginTypeConfigEntity(
                loginScene,
                if (porteOpen) ABLoginTypeConfigEntity.LoginType.PORTE else ABLoginTypeConfigEntity.LoginType.COMBO,
            )
        }
    }
}

/** The passport module's implementation on the account SDK's managers. */
internal class PassportPlatformOSModule(
    private val context: Context,
    override val webHelper: IPassportOSWebHelper,
    private val comboConfig: ComboConfigEntity?,
    private val forcedEnabled: Boolean?,
) : IPassportPlatformOSModuleInternal, IPassportPlatformInternal {

    override val portePlatformVersion: String? = "1.0.0"

    /**
     * A non-null forcedEnabled decides outright, even when false. Otherwise, defaultPassport false
     * with an A/B type of PORTE gives true, and a null comboConfig with no A/B answer gives false.
     */
    override val isEnabled: Boolean
        get() = forcedEnabled ?: (comboConfig?.defaultPassport == true ||
            ABTestHandler.loginTypeConfigEntity?.loginType == ABLoginTypeConfigEntity.LoginType.PORTE)

    /**
     * Both read through to AccountManager on each access; the module caches nothing.
     */
    override val currentAccount: Account? get() = AccountManager.getCurrentAccount()
    override val currentAccountInMemory: Account? get() = AccountManager.getCurrentAccountInMemory()

    /**
     * Kept in the module's own preferences file, so it lasts across restarts. An unset key reads
     * as false, and apply writes asynchronously.
     */
    override var accountListMigrationStatus: Boolean
        get() = prefs().getBoolean(KEY_MIGRATED, false)
        set(value) { prefs().edit().putBoolean(KEY_MIGRATED, value).apply() }

    private fun prefs() = context.getSharedPreferences("passport_os_module", Context.MODE_PRIVATE)

    /**
     * An empty app id in the settings reaches callers as null.
     */
    override fun passportAppId(): String? = ConfigCenter.currentConfig().passportAppId.takeIf { it.isNotEmpty() }
    override fun communityAuthorizeKey(): String? = comboConfig?.communityAuthorizeKey

    /**
     * The result goes through ThirdPartyLinking before reaching the callback, so a pending
     * provider identity can be linked to this account.
     */
    override fun appLoginByPassword(username: String, password: String, loginType: LoginType, callback: (AppLoginByPasswordAction) -> Unit) =
        LoginManager.appLoginByPassword(username, password, loginType) { ThirdPartyLinking.afterPasswordSignIn(it, callback) }

    override fun appLoginByThirdParty(thirdPartyToken: String, loginType: LoginType, callback: (AppLoginByThirdPartyAction) -> Unit) =
        LoginManager.appLoginByThirdParty(thirdPartyToken, loginType) {
            // Only the bind-ticket answer is diverted; ThirdPartyLinking then answers the callback
            // itself with a new account, a failure, or NeedBindThirdParty.
            if (it is AppLoginByThirdPartyAction.NeedBindThirdParty) {
                ThirdPartyLinking.onNeedBind(loginType, thirdPartyToken, it.bindThirdPartyActionTicket, callback)
            } else {
                callback(it)
            }
        }

    override fun appLoginByAuthTicket(authTicket: String, loginType: LoginType, callback: (AppLoginByAuthTicketAction) -> Unit) =
        LoginManager.appLoginByAuthTicket(authTicket, loginType, callback = callback)

    override fun reactivateAccount(
        reactivateActionTicket: String,
        loginType: LoginType,
        thirdPartyToken: String?,
        thirdPartySignInTime: Long?,
        callback: (ReactivateAccountAction) -> Unit,
    ) = LoginManager.reactivateAccount(reactivateActionTicket, loginType, thirdPartyToken, thirdPartySignInTime, callback = callback)

    override fun signOut(strategy: SignOutStrategy, callback: SignOutCallback?) = SignInManager.signOut(strategy, callback)
    override fun autoSignInVerify(callback: (VerifyTokenAction) -> Unit) = TokenManager.autoSignInVerify(callback)
    override fun accountListSignInVerify(aid: String, callback: (VerifyTokenAction) -> Unit) =
        TokenManager.accountListSignInVerify(aid, callback)
    override fun exchangeTokens(dstTokenTypes: List<Int>, callback: ExchangeTokenCallback) =
        TorvoVexNonUI.exchangeTokens(dstTokenTypes, callback)

    /**
     * Adapts the SDK's callback object to the two lambdas; a null exception message reaches
     * onFailure as an empty string.
     */
    override fun getCrossTokenUrlBySToken(destUrl: String, onSuccess: (String?) -> Unit, onFailure: (Int, String) -> Unit) =
        TokenManager.getCrossTokenUrlBySToken(destUrl, object : IGetCrossTokenUrlCallback {
            override fun onSuccess(url: String) = onSuccess.invoke(url)
            override fun onFailure(exception: AccountException) = onFailure.invoke(exception.code, exception.message ?: "")
        })

    override fun loadTicket(payload: String?, callback: (LoadTicketAction) -> Unit) = AgeGateManager.loadTicket(payload, callback)
    override fun updateTicket(ticketId: String, birthday: String?, parentEmail: String?, callback: (UpdateTicketAction) -> Unit) =
        AgeGateManager.updateTicket(ticketId, birthday, parentEmail, callback)

    override fun getSignInHistory(excludeThirdParty: Boolean): SignInHistory = AccountManager.getSignInHistory(excludeThirdParty)

    /**
     * The history entry is removed first, and the current account is cleared only when its aid is
     * this one.
     */
    override fun deleteAccountByAid(aid: String) {
        AccountManager.removeSignInHistoryByAid(aid)
        if (AccountManager.getCurrentAccount()?.aid == aid) AccountManager.clearCurrentAccount()
    }

    override fun deleteAllAccounts() {
        AccountManager.clearSignInHistory()
        AccountManager.clearCurrentAccount()
    }

    override fun clearLastLoginAccountName() = AccountManager.clearLastSignedInUserName()
    override fun updateGameTokenAndDeleteSToken(gameToken: String) = AccountManager.updateGameTokenAndDeleteSToken(gameToken)
    override fun migrateMDKAccountToCurrentAccount(account: Account?, lastLoginTimeMillis: Long) =
        AccountManager.migrateMDKAccountToCurrentAccount(account, lastLoginTimeMillis)
    override fun migrateMDKAccountsToSignHistory(signInHistory: SignInHistory) =
        AccountManager.migrateMDKAccountsToSignInHistory(signInHistory)

    private companion object {
        const val KEY_MIGRATED = "account_list_migrated"
    }
}
