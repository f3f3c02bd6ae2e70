package com.dalvivex.sdk.platform.module.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.module.realname.RealNameManager
import com.torvovex.AccountManager
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.UIEventCoordinator
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.coordinator.LoginSuccessUIEvent
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.BaseActivity
import com.dalvivex.sdk.platform.module.bind.BindManager
import com.dalvivex.sdk.platform.module.agegate.AgeEntity
import com.dalvivex.sdk.platform.pluginui.devicegrant.DeviceGrantPluginManager
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.module.other.DeviceSafeManager
import com.landaRen.support.utils.PreferenceTools
import com.dalvivex.sdk.platform.module.login.passport.PassportLoginManager
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.torvinor.openapi.ComboApplication
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The platform SDK's login entry. [login] starts a flow for the channel's callback; every flow
 * (password, guest, saved account, provider, ...) ends in [loginResult], [loginFailed] or
 * [loginCancel], which answer that callback once.
 */
class LoginManager private constructor() {

    /** Told when the platform asks the game to open the bind flow. */
    interface INotifyCallback {
        fun onOpenBind()

        /** The signed-in account went away from inside the SDK (switched or deleted in the user centre). */
        fun onAccountSwitch()
    }

    /** True from [login] until its flow has answered. */
    @Volatile
    var logining = false

    /** True while an SDK screen is being rebuilt (its host went away only to come back). */
    @Volatile
    var isActivityRebuilding = false

    /** True while the age-gate dialog is up: the SDK screens may all be closed meanwhile. */
    @Volatile
    var isShowAgeGateDialog = false

    val notifyCallbacks: MutableList<INotifyCallback?> = CopyOnWriteArrayList()

    @Volatile
    private var callback: IAccountModule.ILoginCallback? = null

    /** The last successful login; null when logged out. */
    @Volatile
    var currentLogin: LoginCallbackParams? = null
        private set

    private val accountDao by lazy { AccountEntityDaoImpl() }

    /**
     * Starts a login for [loginCallback]. With passport on, the passport flow runs (the current
     * account verified behind the loading screen, else the saved-account list or the account
     * login screen). Otherwise the current account, or after a restart the last saved one while the
     * stored login status tells no logout, is verified behind the auto-login notice; after a logout
     * the saved accounts open the saved-account list, and without one the account login screen opens.
     */
    fun login(loginCallback: IAccountModule.ILoginCallback) {
        callback = loginCallback
        logining = true
        UIEventCoordinator.getInstance().registerLoginUIFlow()
        if (PassportOSHelper.isOpenPassport()) {
            PassportLoginManager.login()
            return
        }
        val current = SdkConfig.getInstance().currentAccountEntity
            ?: if (PreferenceTools.getBoolean(ComboApplication.getContext(), "login_status_os")) null else accountDao.firstAccountEntity
        if (current != null) {
            autoLogin(current)
        } else if (PassportOSHelper.getAccountListCountExcludeThirdParty() > 0) {
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
        } else {
            accountLogin(null, null)
        }
    }

    /**
     * The current account signs in again behind the auto-login notice, whose presenter checks its
     * token (a guest logs in again, a provider account signs in with its provider); a failed
     * sign-in leads to the login screen.
     */
    private fun autoLogin(account: AccountEntity) {
        ReplaceableUIManager.getInterfaceEvent(AutoLoginNoticePresenter.INTERFACE_ID).showUI()
        autoLoginPresenter.startVerify(account)
    }

    private val autoLoginPresenter by lazy { AutoLoginNoticePresenter() }

    /** Opens the account (email / password) login screen with [bundle]'s extras, e.g. "username". */
    fun accountLogin(backModel: String?, bundle: Bundle?) {
        val context: Context = ComboApplication.getCurrentActivity() ?: ComboApplication.getContext()
        val intent = Intent(context, SdkActivity::class.java)
            .putExtra(SdkActivity.EXTRA_MODEL, ACCOUNT_LOGIN_MODEL)
        if (backModel != null) intent.putExtra(BaseActivity.EXTRA_BACK_MODEL, backModel)
        if (bundle != null) intent.putExtras(bundle)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Finishes a login whose server step succeeded with [account]: a deactivated account goes to
     * reactivation (back leads to [backModel]), a new device to the device grant; otherwise the account is saved as current, the
     * result reported and the login screens ([uiInterfaceId], the SDK screen) closed.
     * [fromAgeGate] tells that the age gate was passed on the way; [ageEntity] is its ticket.
     */
    @Suppress("UNUSED_PARAMETER")
    fun afterLogin(
        reactivateRequired: Boolean,
        deviceGrantRequired: Boolean,
        vnRealNameRequired: Boolean,
        fromAgeGate: Boolean,
        account: AccountEntity?,
        ageEntity: Any?,
        uiInterfaceId: String?,
        backModel: String?
    ) {
        if (account == null) {
            loginFailed(-13, "entity is null")
            return
        }
        if (reactivateRequired) {
            // The reactivation screen works on the parked account and goes back to the login screen.
            SdkConfig.getInstance().tempAccountEntity = account
            UIEventCoordinator.getInstance().registerReactivationUIFlow()
            MDKOSRouter.gotoReactivateAccount(backModel)
            return
        }
        if (deviceGrantRequired) {
            // A new device: a code sent to the account grants it, then the login comes back here.
            DeviceGrantPluginManager.start(account, ageEntity as? AgeEntity, backModel)
            return
        }
        if (vnRealNameRequired) {
            // The account needs its real name first: the real-name page (its URL carries the
            // current account) opens instead of the login's end, and leads back to the screen
            // the login came from.
            SdkConfig.getInstance().currentAccountEntity = account
            when (backModel) {
                MDKOSRouter.SELECT_UI -> RealNameManager.getInstance().openFromSelectUi()
                "com.dalvivex.sdk.platform.module.login.MoreLoginActivity" -> RealNameManager.getInstance().openFromMore()
                else -> RealNameManager.getInstance().open()
            }
            return
        }
        account.loginTime = System.currentTimeMillis()
        val saved = if (account.type == 3) accountDao.saveGuestAccountEntity(account) else accountDao.saveOrUpdate(account)
        SdkConfig.getInstance().currentAccountEntity = saved
        SdkConfig.getInstance().accountId = saved.uid
        SdkConfig.getInstance().accountType = saved.type.toString()
        if (remindAfterLogin(uiInterfaceId)) return
        loginResult(LoginCallbackParams(saved.uid, saved.token, saved.type == 3, saved.country, false, saved.type.toString()))
        if (uiInterfaceId != null) ReplaceableUIManager.closeUserInterface(uiInterfaceId)
        ComboApplication.finishCurrentSDKActivity()
    }

    /**
     * The login's follow-ups, once per login: the new-device remind (its screen comes back here)
     * and the bind-email reminder (its screen reports the login when it goes). True when one opened.
     */
    private fun remindAfterLogin(uiInterfaceId: String?): Boolean {
        val config = SdkConfig.getInstance()
        if (!config.deviceRemindShown && DeviceSafeManager.instance.needDeviceRemind()) {
            config.deviceRemindShown = true
            DeviceSafeManager.instance.deviceRemind(uiInterfaceId)
            return true
        }
        if (!logining || !BindManager.instance.needBindEmail()) return false
        PreferenceTools.saveLong(ComboApplication.getContext(), "oversea_bind_email_dialog_time_" + config.currentAccountEntity.uid,
            System.currentTimeMillis())
        if (uiInterfaceId != null) ReplaceableUIManager.closeUserInterface(uiInterfaceId)
        BindManager.instance.bindEmail()
        return true
    }

    fun loginResult(uid: String?, token: String?, isGuest: Boolean, country: String?) {
        loginResult(LoginCallbackParams(uid, token, isGuest, country))
    }

    /** Reports a successful login to the channel (once per [login]). */
    fun loginResult(params: LoginCallbackParams) {
        currentLogin = params
        // The passport flows end here with the account SDK's account, which the screens and the
        // channel then read as the platform's current account.
        if (PassportOSHelper.isOpenPassport()) {
            AccountManager.getCurrentAccountEntity()?.let { SdkConfig.getInstance().currentAccountEntity = it }
        } else {
            // Signed in again: the legacy login status that a logout or the saved-account list set.
            PreferenceTools.saveBoolean(ComboApplication.getContext(), "login_status_os", false)
            // Both account screens close whichever way the login went, so neither stays behind the game.
            ReplaceableUIManager.closeUserInterface("Login.OverseaAccountLogin")
            ReplaceableUIManager.closeUserInterface("Login.OverseaAccountListLogin")
        }
        val cb = takeCallback() ?: return
        LoginSuccessUIEvent.prepareUI()
        ReplaceableUIManager.getInterfaceEvent("Login.SuccessTip").showUI()
        cb.onSuccess(params.toJson())
    }

    fun loginFailed(code: Int, message: String?) {
        takeCallback()?.onFailure(code, message)
    }

    fun loginCancel() {
        takeCallback()?.onCancel()
    }

    /** Forgets the login (logout, stored for a restart): the saved account stays in the list but is no longer current. */
    fun logout() {
        currentLogin = null
        if (!PassportOSHelper.isOpenPassport()) PreferenceTools.saveBoolean(ComboApplication.getContext(), "login_status_os", true)
        SdkConfig.getInstance().clearCurrentAccountEntity()
        SdkConfig.getInstance().clearTracerAccountInfo()
    }

    /** Opens [url] in the in-game web view when there is one, else in the browser. */
    @Suppress("UNUSED_PARAMETER")
    fun showWeb(url: String, title: String?) {
        val activity = ComboApplication.getCurrentActivity()
        val webView = ComboInternal.webViewInternal()
        if (webView != null && activity != null) {
            webView.load(activity, url, url)
            webView.show(url)
        } else {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ComboApplication.getContext().startActivity(intent)
        }
    }

    @Synchronized
    private fun takeCallback(): IAccountModule.ILoginCallback? {
        if (!logining) return null
        logining = false
        return callback.also { callback = null }
    }

    companion object {

        /** The account login screen, hosted by SdkActivity. */
        const val ACCOUNT_LOGIN_MODEL = "com.dalvivex.sdk.platform.module.login.AccountLoginActivity"

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
