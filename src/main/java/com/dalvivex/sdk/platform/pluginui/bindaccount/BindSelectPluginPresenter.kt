package com.dalvivex.sdk.platform.pluginui.bindaccount

import com.dalvivex.sdk.platform.module.bind.BindManager
import com.dalvivex.sdk.platform.pluginui.base.BasePluginPresenter
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/**
 * Presenter of the guest-bind choice popup (`Login.OverseaBindAccountPopup`): register a new
 * account or link the guest to an existing one; closing it fails the game's bind callback.
 */
open class BindSelectPluginPresenter : BasePluginPresenter<BindSelectPluginPresenter, GuestBindPluginModel>(
    "Login.OverseaBindAccountPopup",
    GuestBindPluginModel()
) {

    open fun close() {
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        BindManager.instance.callbackFailed()
    }

    /** A new account is made on the account login screen; the bind callback stays waiting. */
    open fun register() {
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
    }

    open fun bindExistingAccount() {
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        BindAccountComboUIEvent.prepareUI()
        ReplaceableUIManager.getInterfaceEvent(BindAccountComboUIEvent.INTERFACE_ID).showUI()
    }
}
