package com.dalvivex.sdk.platform

import com.dalvivex.sdk.platform.coordinator.AccountLoginComboUIEvent
import com.dalvivex.sdk.platform.coordinator.SdkActivityUIEvent
import com.dalvivex.sdk.platform.coordinator.SimpleLoadingUIEvent
import com.dalvivex.sdk.platform.module.login.SocialLoginPresenter
import com.dalvivex.sdk.platform.pluginui.bindaccount.BindAccountComboUIEvent
import com.dalvivex.sdk.platform.pluginui.bindaccount.BindSelectComboUIEvent
import com.dalvivex.sdk.platform.pluginui.reactivation.ReactivateAccountComboUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/**
 * Puts the screens of a flow in place before the flow starts: the SDK's default screens (a game's
 * own still win) and the elements that the screens show.
 */
class UIEventCoordinator private constructor() {

    /** Login: loading, account login, saved-account and login-method screens. */
    fun registerLoginUIFlow() {
        ReplaceableUIManager.registerDefaultInterfaceImpl(SimpleLoadingUIEvent())
        ReplaceableUIManager.registerDefaultInterfaceImpl(
            SdkActivityUIEvent(AccountLoginComboUIEvent.INTERFACE_ID, "$LOGIN.AccountLoginActivity")
        )
        ReplaceableUIManager.registerDefaultInterfaceImpl(
            SdkActivityUIEvent("Login.OverseaAccountListLogin", "$LOGIN.SelectUiActivity")
        )
        ReplaceableUIManager.registerDefaultInterfaceImpl(
            SdkActivityUIEvent(SocialLoginPresenter.INTERFACE_ID, "$LOGIN.SocialLoginActivity")
        )
        AccountLoginComboUIEvent.prepareUI()
    }

    /** Reactivating a deactivated account. */
    fun registerReactivationUIFlow() {
        ReplaceableUIManager.registerDefaultInterfaceImpl(
            SdkActivityUIEvent("Login.Reactivation", "$LOGIN.ReactivateAccountActivity")
        )
        ReactivateAccountComboUIEvent.prepareUI()
    }

    /** Binding a guest account: the choice popup and the bind screen. */
    fun registerBindAccountUIFlow() {
        BindSelectComboUIEvent.prepareUI()
        BindAccountComboUIEvent.prepareUI()
    }

    companion object {
        private const val LOGIN = "com.dalvivex.sdk.platform.module.login"

        @get:JvmName("instanceValue")
        val instance: UIEventCoordinator by lazy { UIEventCoordinator() }

        @JvmStatic
        fun getInstance(): UIEventCoordinator = instance
    }
}
