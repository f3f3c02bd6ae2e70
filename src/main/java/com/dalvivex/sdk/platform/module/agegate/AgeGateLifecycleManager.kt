package com.dalvivex.sdk.platform.module.agegate

import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.plugin.ui.BridgeProxyUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.trace.H5LogProxy
import com.landaren.platform.utilities.LogRetentionHelper
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.UIEventCoordinator
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.trace.MDKOSTracker

/**
 * Clears local login state on logout and when the age gate blocks an account.
 */
object AgeGateLifecycleManager {

    /**
     * Clears the user and game data and notifies the ad report and attribution modules.
     */
    fun onLogout() {
        // Blanks the account identifiers attached to H5 logs so later log entries carry no
        // logged-out account.
        H5LogProxy.setExtraData(mapOf("aid" to "", "uid" to "", "mid" to ""))
        val sdkData = SDKData.getInstance()
        sdkData.userData = null
        sdkData.gameData.clear()
        LogRetentionHelper.resetLrsag()
        ComboInternal.adReportInternal()?.onLogout()
        ComboInternal.attributionInternal()?.onLogout()
    }

    /**
     * Clears the user data and removes the blocked account from local storage.
     *
     * @param accountEntity the blocked account; when null the temporary account from [SdkConfig] is used
     */
    fun onAgeGateBlocked(accountEntity: AccountEntity? = null) {
        H5LogProxy.setExtraData(mapOf("aid" to "", "uid" to "", "mid" to ""))
        val sdkData = SDKData.getInstance()
        sdkData.userData = null
        sdkData.gameData.clear()
        LogRetentionHelper.resetLrsag()

        // Fall back to the temporary account when no account was passed in
        val targetAccount = accountEntity ?: SdkConfig.getInstance().tempAccountEntity
        // The temp account is read into targetAccount above before this clear; swapping the two
        // lines would delete nothing when no account is passed.
        SdkConfig.getInstance().setTempAccountEntity(null)
        PassportOSHelper.deleteAccount(targetAccount)
        PassportOSHelper.clearLastLoginAccountName()
        PassportOSHelper.clearLoginStatus()
        SdkConfig.getInstance().clearCurrentAccountEntity(true)
        SdkConfig.getInstance().clearTracerAccountInfo()

        // targetAccount is null when neither an argument nor a temp account exists, so this logs
        // "null".
        ComboLog.d("Combo onAgeGateBlocked deleted: ${targetAccount?.loginAccount}")
    }

    /**
     * Closes the current UI and shows the account list login or the account login UI.
     *
     * @param uiInterfaceId id of the UI to close; when null the current SDK activity is finished
     */
    fun handleNeedAgeVerifyBanUI(uiInterfaceId: String?) {
        // A null id means the caller is an SDK activity rather than a replaceable UI.
        if (uiInterfaceId == null) {
            ComboApplication.finishCurrentSDKActivity()
        } else {
            ReplaceableUIManager.getInterfaceEvent(uiInterfaceId).closeUI()
        }

        // Registered before any login UI is shown so the flow that follows is coordinated as a
        // login.
        UIEventCoordinator.getInstance().registerLoginUIFlow()
        val accountCount = PassportOSHelper.getAccountListCountExcludeThirdParty()
        // Any stored non-third-party account leads to the account list; zero leads to the plain
        // account login.
        if (accountCount > 0) {
            // Login status is cleared only on this branch, since the list lets the user pick a
            // stored account again.
            PassportOSHelper.clearLoginStatus()
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
        } else {
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
            // Login is only tracked for bridge UI events
            val loginEvent = ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin")
            if (loginEvent is BridgeProxyUIEvent) {
                MDKOSTracker.trackLogin(1, 1)
            }
        }
    }
}
