package com.dalvivex.sdk.platform.module.login

import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.landaRen.support.http.APIException
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/**
 * The auto-login notice ("Common.Loading"): while it shows, the first saved account is logged in
 * again; a failure gives way to the account list. The legacy stack checks the saved token
 * (PassportAutoLoginNoticePresenter replaces it for passport).
 */
open class AutoLoginNoticePresenter :
    FlexibleLoginPresenter<AutoLoginNoticePresenter, AutoLoginNoticeModel>(INTERFACE_ID, AutoLoginNoticeModel()) {

    private val accountDao by lazy { AccountEntityDaoImpl() }

    /** The saved account logged in last, the one to verify. */
    open fun getFirstAccountEntity(): AccountEntity? =
        accountDao.getAllByTypesOrderByLoginTime(1, 2, 3, 4, 5, 6).firstOrNull()

    open fun startVerify(accountEntity: AccountEntity) {
        when (accountEntity.type) {
            3 -> guestLogin()
            4, 5, 6 -> {
                // The provider agents are set up only by the login screens; without them
                // loginWithCache finds no agent and the sign-in never starts.
                initOtherLoginAgent(SdkConfig.getInstance().initConfig.supportOtherLogin())
                loginWithCache(accountEntity)
            }
            else -> verifyToken(accountEntity)
        }
    }

    /** The auto-login event code of a saved account's type (a provider's own code; 1 otherwise). */
    protected fun getAutoLoginEventType(type: Int): Int = LoginTrackerHelper.getTrackerType(type, true)

    private fun verifyToken(account: AccountEntity) {
        val subscription = mModel.verifyToken(account.uid, account.token)
            .subscribe(object : NoContextSubscriber<PhoneLoginEntity>() {
                override fun call(t: PhoneLoginEntity) {
                    val verified = t.account?.toAccount() ?: account
                    verified.id = account.id
                    verified.type = account.type
                    verified.loginAccount = account.loginAccount
                    LoginManager.getInstance().afterLogin(t.isReactivateRequired, t.isDeviceGrantRequired,
                        t.isVnRealNameRequired, false, verified, null, INTERFACE_ID, null)
                }

                override fun handleOnError(throwable: Throwable) {
                    if (throwable is APIException && throwable.isTokenInvalid) accountDao.deleteById(account.id)
                    ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID).closeUI()
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
                }
            })
        compositeSubscription.add(subscription)
    }

    companion object {
        const val INTERFACE_ID = "Common.Loading"
    }
}
