/*
 * Adapts the platform SDK to the IChannelModule contract that AccountModule calls through
 * channelModule. Init must come first: realInit sets the environment domain, game key and device
 * id before InitManager.init, and login refuses to run until InitManager.isInit. Account state is
 * read live from LoginManager's current login and SdkConfig's current account entity, and role
 * data from SDKData's game data that ComboLoginManager fills. Every logout path ends in
 * ComboLoginManager.onLogout: logout, a user-centre exit, an account switch and a refused token.
 * Pay and product calls go through the pay module, looked up under PAY_MODULE on each call.
 */
package com.landaren.combo.account.os

import android.app.Application
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.module.agegate.AgeGateLifecycleManager
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.init.InitManager
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.callback.BindCallback
import com.dalvivex.sdk.platform.callback.UserCenterCallback
import com.dalvivex.sdk.platform.module.bind.BindManager
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.module.other.UserCenterManager
import com.dalvivex.sdk.platform.module.realname.RealNameManager
import com.dalvivex.sdk.platform.module.web.WebManager
import com.dalvivex.sdk.platform.module.web.webclient.UserCenterWebClient
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.callback.GetGoodsListCallback
import com.dalvivex.sdk.platform.callback.GetProductInfosCallback
import com.dalvivex.sdk.platform.callback.PayCallback
import com.dalvivex.sdk.platform.callback.ProductPriceCallback
import com.dalvivex.sdk.platform.callback.PromotionalMessageCallback
import com.dalvivex.sdk.platform.entity.GoodsPlatProductEntity
import com.dalvivex.sdk.platform.entity.ProductPriceEntity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landaren.combo.account.ComboLoginManager
import com.torvinor.forMDKOS.data.PayData
import com.torvinor.forMDKOS.module.abstraction.IPayModule
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.ModulesManager
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.interf.IChannelModule
import com.landaren.combo.interf.LoginData
import com.torvinor.module.platform.data.SDKData
import com.torvovex.AccountManager
import java.util.concurrent.CopyOnWriteArrayList

/** The channel that AccountModule delegates to: the platform SDK's. */
internal val channelModule: IChannelModule = PlatformChannelModule

/** Module name under which the start registers the pay module (an IPayModule). */
const val PAY_MODULE = "pay-os"

/**
 * The platform SDK as an account channel: init loads the platform's init config, login runs the
 * platform's login flows (LoginManager) and the account state is the platform's current account.
 * Flows the platform does not offer in this build answer with [UNSUPPORTED].
 */
object PlatformChannelModule : IChannelModule {

    /** Code of a call this channel cannot serve. */
    const val UNSUPPORTED = -1

    /** Code of a call that needs a signed-in account. */
    const val NOT_LOGGED_IN = -2

    /** Code of a bind the account already has. */
    const val ALREADY_BOUND = -3

    /**
     * Message used for both text fields when no pay module is registered.
     */
    private const val NO_PAY = "pay module not available"

    /**
     * Copy-on-write lists let the notifications iterate while another thread registers. Listeners
     * are never removed, and the same listener added twice is notified twice.
     */
    private val autoLoginListeners = CopyOnWriteArrayList<IAccountModule.IAutoLoginLoadingListener>()
    private val stageListeners = CopyOnWriteArrayList<IAccountModule.ILoginStageListener>()
    private val notifyCallbacks = CopyOnWriteArrayList<IAccountModule.IMiHoYoSDKNotifyCallback>()

    private val gson = Gson()

    /**
     * Looked up on every call rather than cached, so the module is found once the start has
     * registered it; until then it is null.
     */
    private fun payModule(): IPayModule? = ModulesManager.loadModule(PAY_MODULE) as? IPayModule

    /** Each product as a map of its JSON fields, the shape the game receives. */
    private fun rows(products: List<Any?>?): List<Map<String, Any?>> {
        val type = object : TypeToken<Map<String, Any?>>() {}.type
        // A JSON round trip turns each entity into a map of its fields. A null list gives an empty
        // one, and null entries are dropped. Gson reads numbers into such a map as Double, so a
        // price of 100 arrives as 100.0.
        return products.orEmpty().filterNotNull().map { gson.fromJson<Map<String, Any?>>(gson.toJson(it), type) }
    }

    private fun loginManager() = LoginManager.getInstance()

    override fun init(context: Application) {
        // Only obtains the SdkConfig instance; the platform's own init waits for realInit.
        SdkConfig.getInstance()
    }

    override fun setEnvironment(env: Int) {
        ConfigCenter.setEnv(env, null)
    }

    /** Init needs the init-config URL of the current environment; the platform's init then never fails. */
    override fun realInit(callback: IAccountModule.IAccountModuleInitCallback) {
        // Without this URL init stops with INIT_FAILED_CONFIG, which AccountCallbackResultHelper
        // turns into -105 for the game.
        if (ConfigCenter.currentConfig().url("loadConfig").isEmpty()) {
            callback.onFailure(ErrCode.INIT_FAILED_CONFIG, "no loadConfig url in the settings")
            return
        }
        // The domain and game config must be set before InitManager.init so that init runs against
        // the current environment.
        MDKOverSeaDomain.setEnv()
        SdkConfig.getInstance().gameConfig.apply { gameKey = ConfigCenter.currentConfig().gameBiz; deviceId = SDKInfo.deviceId() }
        InitManager.init { callback.onSuccess("init success") }
    }

    override fun safeInit(callback: IAccountModule.IAccountModuleInitCallback) {
        // An init that already succeeded is reported again instead of being repeated.
        if (InitManager.isInit) callback.onSuccess("init success") else realInit(callback)
    }

    override fun login(callback: IAccountModule.ILoginCallback) {
        if (!InitManager.isInit) {
            callback.onFailure(-1, "login before init")
            return
        }
        // Stage listeners hear login_start on both the plain and the auto-login path.
        stageListeners.forEach { it.onStage("login_start") }
        if (!canAutoLogin()) {
            // No saved account: the platform's login screens run without the loading overlay.
            loginManager().login(callback)
            return
        }
        // A saved account is verified behind a loading screen, which ends with any answer.
        autoLoginListeners.forEach { it.onLoadingShow() }
        // Every outcome dismisses the loading overlay before the caller hears it, so the overlay
        // cannot stay up.
        loginManager().login(object : IAccountModule.ILoginCallback {
            override fun onSuccess(message: String?) {
                autoLoginListeners.forEach { it.onLoadingDismiss() }
                callback.onSuccess(message)
            }

            override fun onCancel() {
                autoLoginListeners.forEach { it.onLoadingDismiss() }
                callback.onCancel()
            }

            override fun onFailure(code: Int, message: String?) {
                autoLoginListeners.forEach { it.onLoadingDismiss() }
                callback.onFailure(code, message)
            }
        })
    }

    override fun cloudGameLogin(callback: IAccountModule.ILoginCallback) = login(callback)

    /**
     * With passport on, a saved account in the account SDK counts; otherwise the saved entity
     * needs a non-empty token, and a null token counts as none.
     */
    override fun canAutoLogin(): Boolean = if (PassportOSHelper.isOpenPassport()) {
        AccountManager.getCurrentAccountEntity(false) != null
    } else {
        SdkConfig.getInstance().currentAccountEntity?.token?.isNotEmpty() == true
    }

    override fun logout(callback: IAccountModule.ILogoutCallback?) {
        // With passport on, the account SDK's current account is signed out too (it stays listed).
        if (PassportOSHelper.isOpenPassport()) AccountManager.clearCurrentAccount(false)
        // ComboLoginManager.onLogout then clears the role data and fires the combo logout
        // callback. A null callback is allowed, since the caller may not need the answer.
        loginManager().logout()
        AgeGateLifecycleManager.onLogout()
        ComboLoginManager.onLogout()
        callback?.onSuccess("logout success")
    }

    /**
     * No confirmation is ever asked here, so both logouts take the same path.
     */
    override fun logoutWithoutConfirm(callback: IAccountModule.ILogoutCallback) = logout(callback)

    /** Switching role keeps the login; the game shows its role list. */
    override fun switchRole(callback: IAccountModule.ISwitchRoleCallback) {
        // accountId is empty exactly when there is no current login.
        if (accountId.isEmpty()) callback.onFailure(-1, "not logged in") else callback.onSuccess("switch role")
    }

    /** The game shows its own exit confirmation ([exitType] is GAME); this only confirms it. */
    override fun exitGame(callback: IAccountModule.IExitCallback) = callback.onExit()

    override fun exitType() = IChannelModule.ExitType.GAME

    override fun logoutType() = IChannelModule.LogoutType.SDK

    override fun createRole() {}

    override fun levelUp() {}

    /** Takes a login made elsewhere (uid, token, account name) as the current account. */
    override fun setAccount(uid: String?, token: String?, account: String?) {
        val entity = SdkConfig.getInstance().currentAccountEntity ?: com.dalvivex.sdk.platform.entity.AccountEntity()
        entity.uid = uid
        entity.token = token
        entity.loginAccount = account
        SdkConfig.getInstance().currentAccountEntity = entity
        SdkConfig.getInstance().accountId = uid
    }

    override fun setLanguage(lang: String) {
        SdkConfig.getInstance().lang = lang
        SdkConfig.getInstance().gameConfig.lang = lang
    }

    /**
     * The game lifecycle hooks below need nothing from this channel.
     */
    override fun gameReconnection() {}

    override fun onGameEnter(userId: String, region: String) {}

    override fun onGameExit() {}

    override fun onGameReconnection() {}

    override fun isRunningCloud() = false

    /**
     * The empty string stands for no current login, as in the account getters below.
     */
    override fun getAccountId(): String = loginManager().currentLogin?.uid ?: ""

    override fun getAccountType(): String =
        if (loginManager().currentLogin == null) "" else SdkConfig.getInstance().currentAccountEntity?.type?.toString() ?: ""

    override fun getAccountName(): String =
        if (loginManager().currentLogin == null) "" else SdkConfig.getInstance().currentAccountEntity?.let {
            // The first non-null field wins, so an empty loginAccount is returned as it is rather
            // than falling back to email.
            it.loginAccount ?: it.email ?: it.name
        } ?: ""

    /** The account name with its middle hidden: "ab***@mail.com", "ab***yz". */
    override fun getAsteriskAccountName(): String {
        val name = accountName
        // Names of up to two characters, including the empty one, are returned unmasked.
        if (name.length <= 2) return name
        val at = name.indexOf('@')
        return if (at > 0) name.take(minOf(2, at)) + "***" + name.substring(at)
        else name.take(2) + "***" + name.takeLast(2)
    }

    /**
     * Role fields come from SDKData's game data, written by ComboLoginManager.resolveUserData and
     * cleared on logout.
     */
    override fun getRoleId(): String = SDKData.getInstance().gameData.roleId

    override fun getServerId(): String = SDKData.getInstance().gameData.serverId

    override fun getRoleLevel(): String = SDKData.getInstance().gameData.roleLevel

    /**
     * Null when no one is logged in; ComboLoginManager.userData parses this JSON for the login
     * answer.
     */
    override fun getLoginData(): LoginData? = loginManager().currentLogin?.let { LoginData(it.toJson()) }

    override fun getPassportAppId(): String = ConfigCenter.currentConfig().passportAppId

    /** Which contacts the account has: {"email": bool, "mobile": bool}. */
    override fun getBindState(): String {
        val account = SdkConfig.getInstance().currentAccountEntity
        // With no saved account both flags are false: {"email":false,"mobile":false}.
        return org.json.JSONObject()
            .put("email", !account?.email.isNullOrEmpty())
            .put("mobile", isAccountBindMobile)
            .toString()
    }

    override fun isAccountBindMobile(): Boolean = !SdkConfig.getInstance().currentAccountEntity?.mobile.isNullOrEmpty()

    override fun isAccountRealName(): Boolean = !SdkConfig.getInstance().currentAccountEntity?.identityCard.isNullOrEmpty()

    /**
     * Opens the bind-email screen for the signed-in account; the answer says the flow started (its
     * end refreshes the login through LoginManager.loginResult). An account with an email answers at once.
     */
    override fun bindEmail(callback: IAccountModule.IResultCallback) {
        val account = SdkConfig.getInstance().currentAccountEntity
        when {
            // Login is checked before the email, so a logged-out player always gets NOT_LOGGED_IN.
            account == null || loginManager().currentLogin == null -> callback.onResult(NOT_LOGGED_IN, "login first")
            !account.email.isNullOrEmpty() -> callback.onResult(ALREADY_BOUND, "email already bound")
            else -> {
                MDKOSRouter.gotoBindEmail()
                // 0 means only that the screen opened; the bind's outcome arrives as a new login
                // result.
                callback.onResult(0, "bind email opened")
            }
        }
    }

    override fun bindMobile(callback: IAccountModule.IResultCallback) = callback.onResult(UNSUPPORTED, "bind mobile is not available")

    /** Korean accounts verify in the browser, the others on the real-name page; the answer says it opened. */
    override fun bindRealName(callback: IAccountModule.IResultCallback) {
        val account = SdkConfig.getInstance().currentAccountEntity
        if (account == null || loginManager().currentLogin == null) {
            callback.onResult(NOT_LOGGED_IN, "login first")
            return
        }
        // Only an account whose country is "KR" uses the browser flow.
        if (account.country == "KR") {
            RealNameManager.getInstance().openBrowser(false)
        } else {
            WebManager.getInstance().load(MDKOverSeaDomain.vietnamRealNameUrl, null, null, 7, OSTools.getString("title_realname"))
        }
        // Reported as opened whichever page was used; whether verification succeeded is not known
        // here.
        callback.onResult(0, "real name opened")
    }

    override fun verifyEmail(callback: IAccountModule.IResultCallback) = callback.onResult(UNSUPPORTED, "verify email is not available")

    /**
     * A guest links itself to a full account (new or existing); once linked, that account is the
     * login. Only a signed-in guest can.
     */
    override fun guestBindPhone(callback: IAccountModule.IGuestBindCallback) {
        // Type 3 is the guest type; any other account, or no login, fails without a reason.
        if (loginManager().currentLogin == null || SdkConfig.getInstance().currentAccountEntity?.type != 3) {
            callback.onFailure()
            return
        }
        BindManager.instance.guestBindAccount(object : BindCallback {
            override fun onSuccess(guestId: String?, aid: String?, token: String?) {
                val account = SdkConfig.getInstance().currentAccountEntity
                if (account != null && aid != null) {
                    // The linked account takes over the entity as type 2, with the new uid and
                    // token, and becomes the accountId.
                    account.uid = aid
                    account.token = token
                    account.type = 2
                    SdkConfig.getInstance().currentAccountEntity = account
                    SdkConfig.getInstance().accountId = aid
                }
                // Logging in again with the new id and token makes currentLogin follow the linked
                // account before the game hears of success.
                loginManager().loginResult(aid, token, false, account?.country)
                callback.onSuccess()
            }

            // The platform's message is dropped; the guest callback's failure has no parameters.
            override fun onFailed(msg: String?) = callback.onFailure()
        })
    }

    /** The gate before entering the game asks for a real name: the real-name page opens. */
    override fun needRealName() = bindRealName { _, _ -> }

    /** The gate asks for a guardian: the real-name page opens for the current account, asking for one. */
    override fun needGuardian() = RealNameManager.getInstance().openBrowser(true)

    /**
     * Read by ComboLoginManager.initSuccess to enable the user centre in SDKData's init data.
     */
    override fun hasUserCenter() = true

    /** The user centre's way out, as the game hears it: leaving the account counts as a logout. */
    override fun openUserCenter(callback: IAccountModule.IUserCenterCallback) {
        UserCenterManager.getInstance().openUserCenter(object : UserCenterCallback {
            override fun onSuccess(msg: String?) = when (msg) {
                // Switching account, a bad or invalid token and account deletion all leave the
                // account, so they get the same teardown as logout.
                UserCenterWebClient.RetMessage.SWITCH_ACCOUNT, UserCenterWebClient.RetMessage.TOKEN_INVALID,
                UserCenterWebClient.RetMessage.TOKEN_ERROR, UserCenterWebClient.RetMessage.ACCOUNT_DELETE -> {
                    if (PassportOSHelper.isOpenPassport()) AccountManager.clearCurrentAccount(false)
                    // Logout is skipped when no login exists, so repeated exits do not log out
                    // twice.
                    if (loginManager().currentLogin != null) loginManager().logout()
                    AgeGateLifecycleManager.onLogout()
                    ComboLoginManager.onLogout()
                    callback.onLogout()
                }
                UserCenterWebClient.RetMessage.CHANGE_PWD_SUCCESS -> callback.onModifyPwd()
                UserCenterWebClient.RetMessage.BIND_ACCOUNT -> callback.onBindEmail()
                else -> callback.onClose()
            }

            // A failure to open or run the user centre reaches the game as a plain close.
            override fun onFailed(code: Int, msg: String?) = callback.onClose()
        })
    }

    /**
     * The user centre, forum, customer service and scan login entries below do nothing, and their
     * has-checks report false except the user centre.
     */
    override fun closeUserCenter() {}

    override fun openPersonalInfo() {}

    override fun hasForum() = false

    override fun openForum() {}

    override fun hasCustomerService() = false

    override fun openCustomerService() {}

    override fun hasScanLogin() = false

    override fun openScanCode(params: String) {}

    /**
     * This channel adds no fields to the create-order parameters.
     */
    override fun extensionCreateOrderParams(): Map<String, String> = emptyMap()

    override fun pay(amount: Int?, gameProductId: String?, productName: String?, productDesc: String?,
                     expend: String?, orderId: String?, currency: String?, foreignSerial: String?,
                     encodeOrder: String?, goodsPlat: String?, bizMeta: String?,
                     callback: IAccountModule.IPayCallback) {
        val pay = payModule()
        if (pay == null) {
            // A missing pay module fails with UNSUPPORTED, and NO_PAY is both messages of the
            // exception.
            callback.onFailure(UNSUPPORTED, ErrMsgException(NO_PAY, NO_PAY))
            return
        }
        // A null amount is sent as 0 and a null foreign serial as "", as PayData takes them.
        val data = PayData(amount ?: 0, gameProductId, productName, productDesc, expend, orderId,
            currency, foreignSerial ?: "", encodeOrder, goodsPlat, bizMeta)
        pay.pay(data, object : PayCallback {
            override fun onSuccess(orderNo: String?) {
                // The order number is also in the extra map under "order_no".
                callback.onSuccess("pay success", orderNo, mapOf("order_no" to orderNo))
            }

            override fun onFailed(code: Int, orderNo: String?, msg: String?) {
                // Order "A1" failing with "timeout" gives a detail of "order A1: timeout"; a null
                // message becomes "".
                callback.onFailure(code, ErrMsgException(msg ?: "", "order $orderNo: $msg"))
            }

            override fun onCancel(msg: String?) {
                callback.onCancel(msg)
            }
        })
    }

    override fun getProductList(currency: String?, data: String?, callback: IOSChannelModule.IProductListCallback) {
        // Returning the callback's result ends the call when no pay module exists.
        val pay = payModule() ?: return callback.onFailure(NO_PAY)
        pay.getProductList(currency, data, object : ProductPriceCallback {
            // Cached and fresh prices are answered alike; isCacheHit is dropped.
            override fun onSuccess(products: MutableList<ProductPriceEntity>?, isCacheHit: Boolean) =
                callback.onSuccess(rows(products))

            override fun onFailed(desc: String?) = callback.onFailure(desc ?: "")
        })
    }

    override fun setProducts(data: String?, callback: IOSChannelModule.IProductListCallback) {
        val pay = payModule() ?: return callback.onFailure(NO_PAY)
        pay.setProducts(data, object : GetProductInfosCallback {
            override fun onSuccess(products: MutableList<ProductPriceEntity>?) = callback.onSuccess(rows(products))

            override fun onFailed(desc: String?) = callback.onFailure(desc ?: "")
        })
    }

    override fun getProductListFromGoodsPlat(data: String?, callback: IOSChannelModule.IGoodsListCallback) {
        // Goods-list failures carry a code, so a missing module answers with UNSUPPORTED.
        val pay = payModule() ?: return callback.onFailure(UNSUPPORTED, NO_PAY)
        pay.getProductListFromGoodsPlat(data, object : GetGoodsListCallback {
            override fun onSuccess(successType: Int, goodsList: MutableList<GoodsPlatProductEntity>?) =
                callback.onSuccess(successType, goodsList.orEmpty())

            override fun onFailed(code: Int, desc: String?) = callback.onFailure(code, desc ?: "")
        })
    }

    override fun showPromotionalMessage(callback: IOSChannelModule.IPromotionalMessageCallback) {
        val pay = payModule() ?: return callback.onFailure(NO_PAY)
        pay.showPromotionalMessage(object : PromotionalMessageCallback {
            // Success always reports code 0 with the message or "".
            override fun onSuccess(msg: String?) = callback.onSuccess(0, msg ?: "")

            override fun onError(msg: String?) = callback.onFailure(msg ?: "")
        })
    }

    override fun registerAutoLoginLoadingListener(listener: IAccountModule.IAutoLoginLoadingListener) {
        autoLoginListeners.add(listener)
    }

    override fun registerLoginStageListener(listener: IAccountModule.ILoginStageListener) {
        stageListeners.add(listener)
    }

    override fun registerNotifyCallback(callback: IAccountModule.IMiHoYoSDKNotifyCallback) {
        notifyCallbacks.add(callback)
        // The platform's notice listener is added to LoginManager only once, however many game
        // callbacks register.
        if (!loginManager().notifyCallbacks.contains(platformNotices)) loginManager().notifyCallbacks.add(platformNotices)
    }

    /** The platform's own notices, passed on to the game's notify callbacks. */
    private val platformNotices = object : LoginManager.INotifyCallback {
        // Each notice reaches the game with an empty payload.
        override fun onOpenBind() = notifyCallbacks.forEach { it.onNotify("open_bind", "") }

        override fun onAccountSwitch() {
            // The platform login and the combo session are cleared before the game hears
            // account_switch, so its account getters already read empty.
            loginManager().logout()
            ComboLoginManager.onLogout()
            notifyCallbacks.forEach { it.onNotify("account_switch", "") }
        }
    }

    /** The saved token was refused: the player is logged out and the game told so. */
    override fun invalidLoginState() {
        // Same teardown as logout, but the game learns of it through the notify callbacks as
        // login_state_invalid.
        if (PassportOSHelper.isOpenPassport()) AccountManager.clearCurrentAccount(false)
        loginManager().logout()
        AgeGateLifecycleManager.onLogout()
        ComboLoginManager.onLogout()
        notifyCallbacks.forEach { it.onNotify("login_state_invalid", "") }
    }
}
