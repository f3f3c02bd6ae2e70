package com.dalvivex.sdk.platform.module.login

import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.common.http.AgeGateLoginSimpleSubscriber
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.module.agegate.AgeValidator
import com.landaRen.support.http.APIException
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.torvinor.openapi.ComboApplication
import okhttp3.Headers

/**
 * The auto-login notice ("Common.Loading"): while it shows, the current account is logged in
 * again; a failure gives way to the account login screen. The legacy stack checks the saved token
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

    /**
     * Checks [account]'s token; the answer passes the age check first (the age gate's prompt, or
     * the login's end). A token the server refuses leads to the account login screen.
     */
    private fun verifyToken(account: AccountEntity) {
        val subscription = mModel.verifyTokenV2(account.uid, account.token)
            .subscribe(object : AgeGateLoginSimpleSubscriber<PhoneLoginEntity>() {
                override fun call0(t: BaseResponse<PhoneLoginEntity>, headers: Headers) {
                    val verified = t.data?.account?.toAccount() ?: account
                    verified.id = account.id
                    verified.type = account.type
                    verified.loginAccount = account.loginAccount
                    AgeValidator.ageCheck(headers, t, t.data?.isReactivateRequired ?: false, t.data?.isDeviceGrantRequired ?: false,
                        account, PhoneLoginProcessor(this@AutoLoginNoticePresenter, t, verified, null, ::onError))
                }

                override fun handleOnError(throwable: Throwable) {
                    if (throwable is APIException && throwable.isTokenInvalid) {
                        accountDao.deleteById(account.id)
                        SdkConfig.getInstance().clearCurrentAccountEntity()
                        PreferenceTools.saveBoolean(ComboApplication.getContext(), "login_status_os", true)
                    }
                    ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID).closeUI()
                    LoginManager.getInstance().accountLogin(null, null)
                }
            })
        compositeSubscription.add(subscription)
    }

    companion object {
        const val INTERFACE_ID = "Common.Loading"
    }
}
