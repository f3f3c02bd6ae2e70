/*
 * Decides whether the second-version user center can be used and, when it is opened, shows it as a
 * web page and turns each action the page reports into SDK work. isUserCenterV2 needs passport
 * mode plus three checks: a prod config flag, an A/B test assignment and a Twitter client id.
 * openUserCenterV2 hands a listener to the passport web helper, and that listener routes each
 * action to a handle method that logs, runs side effects such as logout or unregister, and reports
 * a result string to the caller's callback. twitterAuthState is shared by handleNeedGetThirdToken
 * and handleClose, so a Twitter result that arrives after the page closes is dropped.
 */
package com.dalvivex.sdk.platform.module.other.passport

import com.torvinor.module.passport.platform.os.abtest.ABTestHandler
import com.torvinor.module.passport.platform.os.abtest.ABUserCenterConfigEntity
import com.torvinor.module.passport.platform.os.combo.config.ComboConfigHandler
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.interf.IAccountModuleInternal
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.manager.callback.UserCenterWebViewAction
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.TorvoVexWebviewThirdPartyType
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.callback.UnRegisterCallback
import com.dalvivex.sdk.platform.callback.UserCenterCallback
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.bind.ThirdPartyBindManager
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.login.passport.AuthState
import com.dalvivex.sdk.platform.module.login.passport.TwitterLoginManager
import com.dalvivex.sdk.platform.module.login.passport.TwitterSignInV2Action
import com.dalvivex.sdk.platform.module.unregister.UnRegisterManager
import com.dalvivex.sdk.platform.trace.MDKOSTracker

object UserCenterV2Manager {
    const val TAG = "UserCenterV2Manager"
    /**
     * Becomes Authing when a Twitter sign-in starts. It returns to Other when that sign-in reports
     * back or the page closes, and the sign-in callback forwards a result only while the state is
     * still Authing.
     */
    private var twitterAuthState = AuthState.Other

    fun isUserCenterV2(): Boolean {
        // Passport mode is checked first, so the log below is written only when passport is on.
        // The log calls each of the three checks itself, so they run again on the return line.
        if (!PassportOSHelper.isOpenPassport()) return false

        PassportLogUtil.i(
            "${TAG}, isUserCenterV2: " +
                    "PassportOpen: ${PassportOSHelper.isOpenPassport()} " +
                    "&& BoxEnabled: ${isBoxEnabled()} " +
                    "&& ABEnabled: ${isABEnabled()} " +
                    "&& TwitterClientIdExist: ${isTwitterClientIdExist()}",
            tag = "passport/web/userCenter"
        )
        // All three must hold. For example, a flag of "true" and an A/B type of V2 with a null
        // Twitter client id still give false.
        return isBoxEnabled() && isABEnabled() && isTwitterClientIdExist()
    }

    private fun isBoxEnabled(): Boolean {
        val configMap = ConfigCenter.prodConfig().getConfig()
        val userCenterUnifyState = configMap["enable_user_center_v2"]
        // The value is compared by its string form, so a Boolean true and the string "true" both
        // pass. A missing key or any other value gives false.
        return userCenterUnifyState?.toString() == "true"
    }

    private fun isABEnabled(): Boolean {
        val config = ABTestHandler.userCenterConfig
        // A null config, such as when there is no A/B result, makes the comparison false.
        return config?.userCenterType == ABUserCenterConfigEntity.UserCenterType.V2
    }

    private fun isTwitterClientIdExist(): Boolean {
        // A null id counts as length 0, so both a null id and an empty id fail.
        return (ComboConfigHandler.twitterClientId?.length ?: 0) > 0
    }

    fun openUserCenterV2(callback: UserCenterCallback?) {
        PassportLogUtil.i(
            "${TAG}, openUserCenterV2",
            tag = "passport/web/userCenter"
        )
        // Tracked before the page is shown. If getPassportWebHelper returns null, no page opens
        // and callback is never invoked. Actions not matched below are ignored.
        MDKOSTracker.trackUserCenter(1)
        // Dispatches each action reported by the user center web page to its handler
        PassportOSHelper.getPassportWebHelper()
            ?.showUserCenterWeb { webViewAction: UserCenterWebViewAction ->
                when (webViewAction) {
                    is UserCenterWebViewAction.NeedGetThirdToken -> handleNeedGetThirdToken(webViewAction)
                    is UserCenterWebViewAction.Close -> handleClose(callback)
                    is UserCenterWebViewAction.TokenInvalid -> handleTokenInvalid(callback)
                    is UserCenterWebViewAction.AccountSwitched -> handleAccountSwitched(callback)
                    is UserCenterWebViewAction.AccountDeleted -> handleAccountDeleted(callback)
                    is UserCenterWebViewAction.PasswordChanged -> handlePasswordChanged(callback)
                    is UserCenterWebViewAction.ExchangeTokenFailure -> handleExchangeTokenFailure(callback)
                    else -> Unit
                }
            }
    }

    /**
     * The page asks for a third-party token. The answer goes back through the action's success and
     * failure lambdas, not through UserCenterCallback.
     */
    internal fun handleNeedGetThirdToken(action: UserCenterWebViewAction.NeedGetThirdToken) {
        PassportLogUtil.i(
            "${TAG}, start to handleNeedGetThirdToken bridge, thirdTokenType: ${action.thirdTokenType.name}",
            tag = "passport/web/userCenter"
        )
        // When there is no current activity, neither lambda is invoked, so the page gets no answer
        // and only an error is logged.
        ComboApplication.getCurrentActivity()?.also { activity ->
            val thirdTokenType = action.thirdTokenType
            when (thirdTokenType) {
                TorvoVexWebviewThirdPartyType.GOOGLE,
                TorvoVexWebviewThirdPartyType.FACEBOOK -> {
                    // Google and Facebook go through the bind manager's thirdLogin, with the type
                    // mapped to an account type number (GOOGLE to 4, FACEBOOK to 5). Any failure
                    // reaches the page as the fixed code "-99". The activity is fetched again here
                    // rather than taken from activity.
                    ThirdPartyBindManager.getInstance().thirdLogin(
                        ComboApplication.getCurrentActivity(),
                        thirdTokenType.toAccountEntityType(),
                        {
                            action.onGetThirdTokenSuccess.invoke(it)
                            PassportLogUtil.i(
                                "${TAG}, thirdLogin(${thirdTokenType.typeStr}) callback success",
                                tag = "passport/web/userCenter"
                            )
                        }, {
                            PassportLogUtil.i(
                                "${TAG}, thirdLogin(${thirdTokenType.typeStr}) callback failure",
                                tag = "passport/web/userCenter"
                            )
                            action.onGetThirdTokenFailure.invoke("-99")
                        }
                    )
                }

                TorvoVexWebviewThirdPartyType.TWITTER -> {
                    // Set before the sign-in page opens, so the callback can tell whether the page
                    // was closed in the meantime.
                    twitterAuthState = AuthState.Authing
                    TwitterLoginManager.openTwitterSignInV2Web(activity) {
                        // handleClose resets the state to Other, so a result that arrives after a
                        // close is logged as an error and not passed to the page.
                        if (twitterAuthState != AuthState.Authing) {
                            PassportLogUtil.e(
                                "${TAG} openTwitterSignInV2Web callback ${it.javaClass.simpleName} abort because twitterAuthState is not Authing",
                                tag = "passport/web/userCenter"
                            )
                            twitterAuthState = AuthState.Other
                            return@openTwitterSignInV2Web
                        }
                        // Reset before dispatching, so any later callback from the same sign-in is
                        // discarded by the check above.
                        twitterAuthState = AuthState.Other
                        // Actions other than Success and Failure are consumed without answering
                        // the page.
                        if (it is TwitterSignInV2Action.Success) {
                            PassportLogUtil.i(
                                "${TAG}, openTwitterSignInV2Web callback success",
                                tag = "passport/web/userCenter"
                            )
                            action.onGetThirdTokenSuccess.invoke(it.accessToken)
                        } else if (it is TwitterSignInV2Action.Failure) {
                            PassportLogUtil.i(
                                "${TAG}, openTwitterSignInV2Web callback$it, errorCode: ${it.errorCode}",
                                tag = "passport/web/userCenter"
                            )
                            action.onGetThirdTokenFailure.invoke(it.errorCode)
                        }
                    }
                }

                else -> Unit
            }
        } ?: kotlin.run {
            PassportLogUtil.e(
                "${TAG}, handleNeedGetThirdToken bridge from website fail because activity is null",
                tag = "passport/web/userCenter"
            )
        }
    }

    internal fun handleClose(callback: UserCenterCallback?) {
        // Cancels any Twitter sign-in still in progress, so its later result is dropped rather
        // than sent to a closed page.
        twitterAuthState = AuthState.Other
        PassportLogUtil.i(
            "${TAG}, UserCenterWebViewAction.Close",
            tag = "passport/web/userCenter"
        )
        callback?.onSuccess("User Close")
    }

    internal fun handleTokenInvalid(callback: UserCenterCallback?) {
        (MHYCombo.accountModule() as IAccountModuleInternal).invalidLoginState()
        PassportLogUtil.i(
            "${TAG}, UserCenterWebViewAction.TokenInvalid",
            tag = "passport/web/userCenter"
        )
        callback?.onSuccess("Token Invalid")
    }

    internal fun handleAccountSwitched(callback: UserCenterCallback?) {
        // Clears the stored account and notifies listeners before the caller hears about the
        // switch.
        logout()
        PassportLogUtil.i(
            "${TAG}, UserCenterWebViewAction.AccountSwitched",
            tag = "passport/web/userCenter"
        )
        callback?.onSuccess("Switch Account")
    }

    internal fun handleAccountDeleted(callback: UserCenterCallback?) {
        // logout runs only from the unregister success callback. The caller's callback below is
        // reported whatever the unregister outcome is, and it may be reported before unregister
        // finishes.
        UnRegisterManager.unRegister(object : UnRegisterCallback {
            override fun onSuccess() {
                logout()
            }
        })
        PassportLogUtil.i(
            "${TAG}, UserCenterWebViewAction.AccountDeleted",
            tag = "passport/web/userCenter"
        )
        callback?.onSuccess("Account Delete")
    }

    internal fun handlePasswordChanged(callback: UserCenterCallback?) {
        // Shows a positive toast for the password change, and the page's session continues. Only
        // the callback reports the change.
        ReplaceableUIManager.showToast(
            OSTools.getString("change_password_success"),
            "positive"
        )
        PassportLogUtil.i(
            "${TAG}, UserCenterWebViewAction.PasswordChanged",
            tag = "passport/web/userCenter"
        )
        callback?.onSuccess("Change PWD Success")
    }

    internal fun handleExchangeTokenFailure(callback: UserCenterCallback?) {
        // Shows a network timeout toast. The caller then receives the same "User Close" string
        // that handleClose sends.
        ReplaceableUIManager.showToast(
            OSTools.getString("network_time_out"),
            "negative"
        )
        PassportLogUtil.i(
            "${TAG}, UserCenterWebViewAction.ExchangeTokenFailure",
            tag = "passport/web/userCenter"
        )
        callback?.onSuccess("User Close")
    }

    /**
     * Clears the current account from SdkConfig first, then tells each registered notify callback
     * that the account switched. Null entries in the list are skipped.
     */
    internal fun logout() {
        SdkConfig.getInstance().clearCurrentAccountEntity()
        for (notifyCallback in LoginManager.getInstance().notifyCallbacks) {
            notifyCallback?.onAccountSwitch()
        }
    }

    /**
     * Maps the web page's third-party type to the numeric account type passed to thirdLogin. Only
     * GOOGLE and FACEBOOK reach that call; TWITTER uses the separate sign-in page.
     */
    private fun TorvoVexWebviewThirdPartyType.toAccountEntityType() = when (this) {
        TorvoVexWebviewThirdPartyType.GOOGLE -> 4
        TorvoVexWebviewThirdPartyType.FACEBOOK -> 5
        TorvoVexWebviewThirdPartyType.TWITTER -> 6
    }
}
